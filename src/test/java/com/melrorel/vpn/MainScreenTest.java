/*
 * Launches the app through Host with different store, backend and preference setups and checks
 * what the main screen shows for each state of BackendServiceFSM. The states covered are no
 * purchase, a registered purchase, paused, on-hold and expired subscriptions, and billing and
 * registration failures. It also drives the subscriptions dialog, the billing flow with and
 * without payment, and the store links. The delayed busy screen and a disconnect during billing
 * setup are checked by feeding the state machine directly.
 */
package com.melrorel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.android.billingclient.api.TestStore;
import com.melrorel.vpn.activities.MainActivity;
import com.melrorel.vpn.BackendServiceFSM.BackendStateType;
import com.melrorel.vpn.BackendServiceFSM.EventParams;
import com.melrorel.vpn.BackendServiceFSM.EventType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen's states and Manage subscription, through the service and its state machine. */
public class MainScreenTest extends Hosted {
    /**
     * The tail that each retryable registration error ends with.
     */
    private static final String RETRY = "\n\nPress \"Manage subscription\"\nbutton to retry.";
    /**
     * The store's subscriptions page for this package; a tap on the owned product adds its sku as
     * a query parameter.
     */
    private static final String STORE_LINK = "https://play.google.com/store/account/subscriptions?package=com.melrorel.vpn";

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * The days left depend on the purchase time, so only the form, a number and then days, is
     * checked.
     */
    private void assertShowsDays() {
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(text -> text.matches("\\d+ days")));
    }

    @Test
    public void aStartWithoutPurchaseOffersToSubscribe() {
        startMain();
        assertShows("Subscribe", "Manage subscription");
    }

    @Test
    public void aStartWithAPurchaseShowsTheRegisteredSubscription() {
        // A monthly purchase held at start is registered and acknowledged, and its token and order
        // id are kept in the default preferences.
        Purchase purchase = TestStore.purchase("sub_1t");
        startMain();
        assertShows("Monthly", "Renews in", "Ready to connect");
        assertShowsDays();
        assertTrue(purchase.isAcknowledged());
        assertEquals(purchase.getPurchaseToken(), settings().getString("KEY_PURCHASE_TOKEN", null));
        assertEquals(purchase.getOrderId(), settings().getString("KEY_ORDER_ID", null));
    }

    @Test
    public void pausedOnHoldAndExpiredSubscriptionsShowTheirNotice() throws Exception {
        // Each row gives the backend state to set, the status word and the notice shown, all for
        // the annual product.
        Object[][] notices = {
                {10, "Paused", "Your subscription has been\npaused.\n\nVisit Google Play to unpause."},
                {5, "On hold", "Your subscription is on hold.\n\nVisit Google Play to update payment method."},
                {13, "Expired", "Your subscription has expired.\n\nPress \"Manage subscription\"\nbutton to subscribe."}};
        for (Object[] notice : notices) {
            // A restart per row empties the store, so only this row's purchase is held.
            restart();
            BackendServer.setState(TestStore.purchase("sub_12t").getPurchaseToken(), (Integer) notice[0]);
            startMain();
            assertShows("Annual", (String) notice[1], (String) notice[2], "Disconnected");
        }
    }

    @Test
    public void aBillingSetupOrProductQueryFailureIsAnInternalError() throws Exception {
        // The store answers startConnection once with BILLING_UNAVAILABLE, and the error names the
        // call and its numeric code.
        TestStore.fail("startConnection", BillingResponseCode.BILLING_UNAVAILABLE);
        startMain();
        assertShows("Internal error:\nStore: startConnection failed with code 3");

        restart();
        // A failed product query has its own message, carrying the code set here.
        TestStore.fail("queryProductDetailsAsync", 6);
        startMain();
        assertShows("Internal error:\nCan't retrieve products info\nError code: 6");
    }

    @Test
    public void theBusyScreenIsDrawnOnlyWhenABusyStateLastsHalfASecond() {
        startMain();
        MainActivity main = (MainActivity) host.frontActivity();
        BackendServiceFSM fsm = BackendServiceFSM.getInstance();
        // Going busy and back to REGISTERED before host.run lets delayed posts run, so the busy
        // screen is never drawn.
        fsm.setBackendState(BackendStateType.CALL_GET_CONFIG);
        main.stateChanged(BackendStateType.CALL_GET_CONFIG);
        fsm.setBackendState(BackendStateType.REGISTERED);
        main.stateChanged(BackendStateType.REGISTERED);
        host.run();
        assertShows("Subscribe");

        // Left in CALL_GET_CONFIG, the delayed post runs during host.run, which also runs delayed
        // tasks, and the busy texts appear.
        fsm.setBackendState(BackendStateType.CALL_GET_CONFIG);
        main.stateChanged(BackendStateType.CALL_GET_CONFIG);
        host.run();
        assertShows("Connecting...", "Please wait for the connection\nto establish.");
    }

    @Test
    public void theSubscriptionsDialogListsTheProductsWithACheckOnTheOwnedOne() {
        TestStore.purchase("sub_6t");
        startMain().tap("btSubscription");
        // Each product's name and offer text, then the store button; the owned sub_6t is row 1.
        assertEquals(List.of("Monthly", "Try it free for 3 days and then pay $4.99 each month",
                "Semi-annual", "Try it free for 3 days and then pay $24.99 each six months",
                "Annual", "Try it free for 3 days and then pay $39.99 each year", "Google Play"), host.texts());
        ListView list = host.front().findViewById(R.id.lvSubscriptions);
        for (int row = 0; row < 3; row++) {
            assertEquals(row == 1 ? View.VISIBLE : View.INVISIBLE, list.getChildAt(row).findViewById(R.id.ivCheck).getVisibility());
        }
    }

    @Test
    public void pickingAProductInTheUnpaidStoreShowsTheStoresError() {
        // Without TestStore.pay the billing flow fails, the toast carries the store's code and
        // message, and the screen stays unsubscribed.
        startMain().tap("btSubscription").tap("row:0");
        assertEquals("Error 3: The store takes no payment here", ShadowToast.getTextOfLatestToast());
        assertShows("Subscribe", "Manage subscription");
    }

    @Test
    public void aPaidBillingFlowRegistersAndAcknowledgesTheNewPurchase() {
        // With payment on, row 2 buys the annual product, whose token is then stored, registered
        // and acknowledged.
        TestStore.pay();
        startMain().tap("btSubscription").tap("row:2");
        assertShows("Annual", "Renews in", "Ready to connect");
        Purchase purchase = Store.findPurchase(settings().getString("KEY_PURCHASE_TOKEN", null));
        assertEquals(List.of("sub_12t"), purchase.getProducts());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void googlePlayOrTheOwnedProductOpensTheStoreAndBackCancels() {
        TestStore.purchase("sub_1t");
        // The store button opens the subscriptions page, the owned row opens it for that product,
        // and back closes the dialog with no intent and no state change.
        startMain().tap("btSubscription").tap("btGooglePlay");
        assertEquals(STORE_LINK, host.outside.get(0).getDataString());
        host.tap("btSubscription").tap("row:0");
        assertEquals(STORE_LINK + "&sku=sub_1t", host.outside.get(1).getDataString());
        host.tap("btSubscription").tap("back");
        assertEquals(2, host.outside.size());
        assertShows("Monthly", "Ready to connect");
        assertEquals(BackendStateType.REGISTERED, BackendServiceFSM.getInstance().getBackendState());
    }

    @Test
    public void notRegisteredShowsItsErrorAndManageSubscriptionRetries() throws Exception {
        // A token the server does not know fails registration; tapping Manage subscription then
        // clears it and offers to subscribe.
        settings().edit().putString("KEY_PURCHASE_TOKEN", "a-token-that-the-server-does-not-know").commit();
        startMain();
        assertShows("Purchase is not registered on server" + RETRY);
        host.tap("btSubscription");
        assertNull(settings().getString("KEY_PURCHASE_TOKEN", null));
        assertShows("Subscribe");

        restart();
        // The failure answers once, so the retry tap gets purchases and reaches the subscribe
        // offer.
        TestStore.fail("queryPurchasesAsync", 6);
        startMain();
        assertShows("Can't get purchases info" + RETRY);
        host.tap("btSubscription");
        assertShows("Subscribe");

        restart();
        // An empty stored token draws a backend error, which the screen shows as the server being
        // unavailable.
        settings().edit().putString("KEY_PURCHASE_TOKEN", "").commit();
        startMain();
        assertShows("Server is not available" + RETRY);
    }

    @Test
    public void aLostBillingConnectionIsSetUpAgainAndGoesOnToTheSameState() {
        startMain();
        // SERVICE_DISCONNECTED makes the app set up billing again and go on, so the tap still
        // opens the subscriptions dialog.
        TestStore.fail("queryPurchasesAsync", BillingResponseCode.SERVICE_DISCONNECTED);
        host.tap("btSubscription");
        assertShows("Monthly", "Semi-annual", "Annual", "Google Play");
    }

    @Test
    public void aDisconnectDuringBillingSetupIsFatal() {
        startMain();
        BackendServiceFSM fsm = BackendServiceFSM.getInstance();
        // Unlike a later disconnect, one in BILLING_SETUP ends in FATAL_ERROR, showing the error
        // text from the params.
        fsm.setBackendState(BackendStateType.BILLING_SETUP);
        fsm.handleEvent(EventType.BILLING_DISCONNECTED, new EventParams().createErrorParams("Billing service lost"));
        host.run();
        assertEquals(BackendStateType.FATAL_ERROR, fsm.getBackendState());
        assertShows("Internal error:\nBilling service lost");
    }
}
