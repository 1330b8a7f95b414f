/*
 * Hosts the backend state machine as a bound Android service and connects it to Play Billing, the
 * OpenVPN service and the attached activity. Every input becomes a Message posted to one
 * main-looper Handler: billing callbacks, VPN status changes, endpoint processor results and
 * activity attachment. The Handler's callback passes each message to
 * BackendServiceFSM.handleEvent, one at a time. The FSM calls back through the Google API and VPN
 * API handlers here to start queries, purchases, acknowledgements, connect or disconnect, and
 * profile import, and each outcome returns as another event. onCreate must run before any event is
 * sent, because it creates the Handler and installs every handler on the FSM and endpoint
 * processor.
 */
package com.melrorel.vpn.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melrorel.vpn.BackendServiceFSM;
import com.melrorel.vpn.EndPointProcessor;
import com.melrorel.vpn.R;
import com.melrorel.vpn.model.Profile;
import com.melrorel.vpn.utils.PasswordHelper;

import de.blinkt.openvpn.BuildConfig;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Clients in the same process bind to it and get this instance through LocalBinder, then attach an
 * ActivityCallback to start the FSM.
 */
public class BackendStatusService extends Service {
    private static final String TAG = "BackendStatusService";

    /**
     * Name under which importOvpnProfile saves the imported config and under which
     * checkConfigOvpnFile looks it up, so the two always refer to the same profile.
     */
    public static final String USIP_VPNPROFILE_NAME = "USIP";

    /**
     * Implemented by the attached activity for actions that need it, such as showing the billing
     * flow, which BillingClient.launchBillingFlow runs against an Activity; each call site checks
     * for null and only logs when nothing is attached.
     */
    public interface ActivityCallback {
        void launchVPN();
        void stopVPN();
        void buySubscription(BillingClient mBillingClient, BillingFlowParams billingFlowParams);
        void cancelSubscription(String sku);
    }

    /**
     * Created in onCreate; sendEventMessage and sendEventMessageDelayed dereference it, so no
     * event can be posted before onCreate has run.
     */
    private Handler mHandler;
    /**
     * Filled by getSkus only after all three product ids come back, then read by getProducts and
     * startPurchase by product id.
     */
    private Hashtable<String, ProductDetails> mProducts = new Hashtable<>(3);
    /**
     * Active subscription found by getPurchases; reset to null when each query starts, and its
     * token marks the subscription being replaced in startPurchase.
     */
    private Purchase mPurchase = null;
    /**
     * Built anew by setupBillingClient, then ended and set to null in onDestroy.
     */
    private BillingClient mBillingClient;
    /**
     * Set when the OpenVPN service binds and set back to null when it disconnects; it stays null
     * until the asynchronous bind completes.
     */
    private IOpenVPNServiceInternal mVPNService;
    private SharedPreferences mPrefs;
    private ActivityCallback mActivityCallback;

    private final IBinder binder = new LocalBinder();
    private final BackendServiceFSM fsm = BackendServiceFSM.getInstance();
    private final EndPointProcessor endPointProcessor = EndPointProcessor.getInstance();

    /**
     * Adapts SharedPreferences to the FSM's settings: each SettingKey's enum name is the
     * preference key, and an unset key reads as null. apply writes to disk in the background but
     * updates the in-memory value at once, so a read right after a write sees the new value.
     */
    private BackendServiceFSM.Settings mSettings = new BackendServiceFSM.Settings() {
        @Override
        public String getString(final BackendServiceFSM.SettingKey key) {
            return mPrefs.getString(key.name(), null);
        }

        @Override
        public void setString(BackendServiceFSM.SettingKey key, String value) {
            mPrefs.edit().putString(key.name(), value).apply();
        }
    };

    public BackendServiceFSM.Settings getSettings() { return mSettings; }

    /**
     * Each non-null attach posts its own EVENT_START, so attaching twice sends two start events;
     * passing null only detaches.
     */
    public synchronized void setActivityCallback(ActivityCallback callback) {
        mActivityCallback = callback;

        // start the FSM once an activity is attached
        if (mActivityCallback != null) {
            sendEventMessage(BackendServiceFSM.EventType.EVENT_START, null);
        }
    }

    public Profile getProfile() {
        return BackendServiceFSM.getProfile();
    }
    public BackendServiceFSM.BackendStateType getState() { return fsm.getBackendState(); }
    /**
     * Returns the first product id of the cached purchase, or null when getPurchases found no
     * purchased subscription.
     */
    public String getPurchasedSku() { return mPurchase == null ? null : mPurchase.getProducts().get(0); }
    /**
     * Meant to be called after GET_SKUS_SUCCESS, when the map holds exactly the three queried ids;
     * slots are then filled by id rather than map order, so index 0, 1 and 2 always map to the
     * same plans.
     */
    public ProductDetails[] getProducts() {
        ProductDetails[] res = new ProductDetails[mProducts.size()];
        // use fixed indexes so the order is always 1, 6, 12 months
        res[0] = mProducts.get("sub_1t");
        res[1] = mProducts.get("sub_6t");
        res[2] = mProducts.get("sub_12t");
        return res;
    }

    /**
     * Encodes the event's ordinal in what and the params in obj, which mHandlerCallback decodes.
     * Since every source posts through this one Handler, events from any thread are handled on the
     * main thread in the order they were posted.
     */
    public void sendEventMessage(BackendServiceFSM.EventType event, BackendServiceFSM.EventParams params) {
        Message msg = Message.obtain();
        msg.what = event.ordinal();
        msg.obj = params;
        mHandler.sendMessage(msg);
    }

    /**
     * Same encoding as sendEventMessage, with delivery postponed by delay milliseconds.
     */
    public void sendEventMessageDelayed(BackendServiceFSM.EventType event, BackendServiceFSM.EventParams params, int delay) {
        Message msg = Message.obtain();
        msg.what = event.ordinal();
        msg.obj = params;
        mHandler.sendMessageDelayed(msg, delay);
    }

    // BillingClient workflow
    private PurchasesUpdatedListener purchasesUpdatedListener =
            (BillingResult billingResult, List<Purchase> purchases) -> {
                // Receives results of billing flows launched through buySubscription. OK with
                // exactly one purchase holding exactly one product becomes PURCHASE_COMPLETED
                // carrying the token, product id and acknowledged flag. Any other list on OK is
                // logged and dropped with no event. USER_CANCELED becomes PURCHASE_CANCELED, and
                // any other code becomes PURCHASE_ERROR with text of the form "Error <code>:
                // <debug message>".
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "purchasesUpdatedListener responseCode: " + responseCode + " (" + billingResult.getDebugMessage() + ")");
                if (responseCode==BillingClient.BillingResponseCode.OK) {
                    if (purchases == null || purchases.isEmpty() || purchases.size() != 1) {
                        Log.e(TAG, "Not expected purchases list");
                        return;
                    }

                    Purchase purchase = purchases.get(0);

                    List<String> products = purchase.getProducts();
                    if (products == null || products.isEmpty() || products.size() != 1) {
                        Log.e(TAG, "Not expected products list");
                        return;
                    }

                    // The order id is stored before the event is posted, so the FSM can already
                    // read it from settings when it handles PURCHASE_COMPLETED.
                    mSettings.setString(BackendServiceFSM.SettingKey.KEY_ORDER_ID, purchase.getOrderId());
                    sendEventMessage(BackendServiceFSM.EventType.PURCHASE_COMPLETED, new BackendServiceFSM.EventParams()
                            .purchaseParams(purchase.getPurchaseToken(), products.get(0), purchase.isAcknowledged()));
                } else if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    sendEventMessage(BackendServiceFSM.EventType.PURCHASE_ERROR, new BackendServiceFSM.EventParams()
                            .createErrorParams("Error " + responseCode + ": " + billingResult.getDebugMessage()));
                } else sendEventMessage(BackendServiceFSM.EventType.PURCHASE_CANCELED, null);
            };

    /**
     * Carries out the FSM's billing requests; each branch only starts asynchronous work, and
     * results come back as events through sendEventMessage rather than as return values.
     */
    private BackendServiceFSM.GoogleApiHandler mGoogleApiHandler = new BackendServiceFSM.GoogleApiHandler() {
        @Override
        public void handleGoogleApi(BackendServiceFSM.GoogleApiType type, BackendServiceFSM.EventParams params) {
            switch (type) {
                case BILLING_SETUP:
                    setupBillingClient();
                    break;

                case GET_SKUS:
                    getSkus();
                    break;

                case GET_PURCHASES:
                    getPurchases();
                    break;

                case ACKNOWLEDGE_PURCHASE:
                    // Here params must be non-null and carry the purchase token, since, unlike
                    // CANCEL_SUBSCRIPTION, this branch reads params.purchaseToken without a check.
                    acknowledgePurchase(params.purchaseToken);
                    break;

                case CANCEL_SUBSCRIPTION:
                    synchronized (this) {
                        if (mActivityCallback != null) {
                            // A call without params passes a null sku on to the activity.
                            mActivityCallback.cancelSubscription(params==null ? null : params.sku);
                        } else Log.e(TAG,"mActivityCallback == null");
                    }
                    break;

                default:
                    Log.e(TAG,"Google API call not implemented: " + type);
            }
        }

        @Override
        public void buySubscription(String sku) { startPurchase(sku); }
        @Override
        public boolean isBillingReady() { return mBillingClient!=null && mBillingClient.isReady(); }
    };

    /**
     * Shared by the FSM and the endpoint processor; CONNECT goes through the activity, while
     * DISCONNECT talks to the bound OpenVPN service directly.
     */
    private BackendServiceFSM.VpnApiHandler mVpnApiHandler = new BackendServiceFSM.VpnApiHandler() {
        @Override
        public void handleVpnApi(BackendServiceFSM.VpnApiType type, BackendServiceFSM.EventParams params) {
            switch (type) {
                case CONNECT:
                    synchronized (this) {
                        if (mActivityCallback != null) {
                            mActivityCallback.launchVPN();
                        } else Log.e(TAG,"mActivityCallback == null");
                    }
                    break;

                case DISCONNECT:
                    // Any exception is printed and swallowed, including the one thrown when
                    // mVPNService is still null because the bind hasn't completed, so DISCONNECT
                    // never propagates an error to the FSM.
                    try {
                        mVPNService.stopVPN(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    Log.e(TAG,"Google API call not implemented: " + type);
            }
        }

        @Override
        public boolean checkConfigOvpnFile() {
            return BackendStatusService.this.checkConfigOvpnFile();
        }

        @Override
        public String importOvpnProfile(InputStream profile) {
            // Turns the outcome into a return value: null means the import succeeded, otherwise
            // the exception's message is returned and may itself be null.
            try {
                BackendStatusService.this.importOvpnProfile(profile);
                return null;
            } catch (Exception e) {
                Log.e(TAG,"Error when importing ovpn config!", e);
                return e.getMessage();
            }
        }
    };

    /**
     * Registered on the FSM in onCreate and relays each state change and error to every UI
     * listener added through addListener, in the order they were added.
     */
    BackendServiceFSM.BackendStateListener mStateListener = new BackendServiceFSM.BackendStateListener() {
        @Override
        public void stateChanged(BackendServiceFSM.BackendStateType state) {
            for (BackendServiceFSM.BackendStateListener listener: mListeners) {
                listener.stateChanged(state);
            }
        }

        @Override
        public void showError(String error) {
            for (BackendServiceFSM.BackendStateListener listener: mListeners) {
                listener.showError(error);
            }
        }
    };

    /**
     * Maps OpenVPN levels to FSM events. LEVEL_CONNECTED becomes VPN_CONNECTED. NOTCONNECTED,
     * NONETWORK and AUTH_FAILED become VPN_DISCONNECTED, with the level's name (e.g.
     * "LEVEL_AUTH_FAILED") as the error text. Every other level is only logged.
     */
    VpnStatus.StateListener vpnListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent Intent) {
            Log.d(TAG,state + ": " + logmessage);
            switch (level) {
                case LEVEL_CONNECTED:
                    sendEventMessage(BackendServiceFSM.EventType.VPN_CONNECTED, null);
                    break;
                case LEVEL_NOTCONNECTED:
                case LEVEL_NONETWORK:
                case LEVEL_AUTH_FAILED:
                    sendEventMessage(BackendServiceFSM.EventType.VPN_DISCONNECTED,
                            (new BackendServiceFSM.EventParams()).createErrorParams(level.toString()));
                    break;
            }
        }
        @Override
        public void setConnectedVPN(String s) {}
    };

    /**
     * Kept free of duplicates by addListener.
     */
    private List<BackendServiceFSM.BackendStateListener> mListeners = new ArrayList<>(1);
    /**
     * Runs on the main thread and decodes what with values()[ordinal]; for example, the ordinal
     * sent for EVENT_START indexes back to EVENT_START, which holds only because sender and
     * receiver use the same enum. Returning true marks the message handled.
     */
    private final Handler.Callback mHandlerCallback = message -> {
        BackendServiceFSM.EventType event = BackendServiceFSM.EventType.values()[message.what];
        BackendServiceFSM.EventParams params = (BackendServiceFSM.EventParams) message.obj;
        fsm.handleEvent(event, params);
        return true;
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the FSM receives mSettings, since every settings call dereferences
        // mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);

        // set all external listeners for FSM
        fsm.setBackendStateListener(mStateListener);
        fsm.setGoogleApiHandler(mGoogleApiHandler);
        fsm.setEndPointHandler(endPointProcessor.getEndPointHandler());

        // set all external listeners for endPointProcessor
        endPointProcessor.setBackendEventHandler((type, params) -> sendEventMessage(type, params));
        endPointProcessor.setVpnApiHandler(mVpnApiHandler);

        // set all external listeners for FSM
        fsm.setVpnApiHandler(mVpnApiHandler);

        // set settings
        fsm.setSettings(mSettings);

        // The VPN status listener is registered before the bind, so connection state changes are
        // forwarded as events from this point on.
        VpnStatus.addStateListener(vpnListener);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the OpenVPN service if needed; the bind finishes later in
        // mVPNConnection.
        bindService(intent,mVPNConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mVPNService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVPNService = null;
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Removing the status listener first stops further VPN_* events from being posted while
        // the service shuts down.
        VpnStatus.removeStateListener(vpnListener);
        unbindService(mVPNConnection);

        // Lifecycle methods run on the main thread, so this queued event is handled only after
        // onDestroy returns, by which time the billing client and activity callback are already
        // cleared.
        sendEventMessage(BackendServiceFSM.EventType.EVENT_FINISH, null);

        // shutdown Google BillingClient
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        mActivityCallback = null;
        super.onDestroy();
    }

    /**
     * Lets clients in the same process reach this service directly through the IBinder returned by
     * onBind.
     */
    public class LocalBinder extends Binder {
        public BackendStatusService getService() {
            return BackendStatusService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Adding the same listener twice has no effect, so each listener gets every notification once.
     */
    public void addListener(BackendServiceFSM.BackendStateListener listener) {
        if (mListeners.contains(listener)) return;
        mListeners.add(listener);
    }

    /**
     * Removing a listener that isn't registered does nothing.
     */
    public void removeListener(BackendServiceFSM.BackendStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Requires getSkus to have cached skuId, and uses the first subscription offer's token. If a
     * subscription is already held, its token is passed as the one being replaced, with a fixed
     * replacement mode, so the purchase switches plans rather than adding a second subscription.
     * The built params go to the activity, which launches the flow; the result arrives in
     * purchasesUpdatedListener.
     */
    private void startPurchase(String skuId) {
        ProductDetails productDetails = mProducts.get(skuId);
        List<ProductDetails.SubscriptionOfferDetails> of = productDetails.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails offer = of.get(0);
        String offerToken=offer.getOfferToken();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        // For subscriptions, the offer token comes from ProductDetails.getSubscriptionOfferDetails()
                        .setOfferToken(offerToken)
                        .build()
        );
        Log.d(TAG, "launching purchase with offer: " + offerToken);

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

        // For subscription upgrade/downgrade:
        if (mPurchase != null) {
            builder = builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(mPurchase.getPurchaseToken())
                            .setReplaceProrationMode(3)
                            .build());
        }

        // Attached as the account identifier only when the build defines DEVELOPER_PAYLOAD.
        if (BuildConfig.DEVELOPER_PAYLOAD!=null) {
            builder.setObfuscatedAccountId(BuildConfig.DEVELOPER_PAYLOAD);
        }

        BillingFlowParams billingFlowParams = builder
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        synchronized (this) {
            if (mActivityCallback != null) {
                mActivityCallback.buySubscription(mBillingClient, billingFlowParams);
            } else Log.e(TAG,"mActivityCallback == null");
        }
    }

    /**
     * Clearing the map first means a failed or incomplete query leaves no products rather than
     * stale ones.
     */
    private void getSkus() {
        mProducts.clear();
        List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("sub_1t")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("sub_6t")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("sub_12t")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // check billingResult
                    // process returned productDetailsList
                    int response = billingResult.getResponseCode();
                    Log.d(TAG, "onSkuDetailsResponse: " + response);
                    if (response == BillingClient.BillingResponseCode.OK) {
                        // All three ids must be returned; with, say, two results the map stays
                        // empty and GET_SKUS_FAILED reports "size: 2".
                        if (productDetailsList.size()!=3) {
                            sendEventMessage(BackendServiceFSM.EventType.GET_SKUS_FAILED,
                                    new BackendServiceFSM.EventParams().createErrorParams("Can't retrieve products info, size: " +
                                            productDetailsList.size()));
                            return;
                        }
                        for (ProductDetails productDetails : productDetailsList) {
                            // Process the result.
                            String sku = productDetails.getProductId();
                            mProducts.put(sku, productDetails);
                            Log.d(TAG, "product: " + productDetails.getProductId());
                            List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
                            for (ProductDetails.SubscriptionOfferDetails sub : subs) {
                                Log.d(TAG, "offer: " + sub.getOfferToken());
                                List<ProductDetails.PricingPhase> phases = sub.getPricingPhases().getPricingPhaseList();
                                for (ProductDetails.PricingPhase phase:phases) {
                                    Log.d(TAG,  " price: " + phase.getFormattedPrice() +
                                            "period:"+phase.getBillingPeriod());
                                }
                            }
                        }
                        sendEventMessage(BackendServiceFSM.EventType.GET_SKUS_SUCCESS, null);
                    } else if (response == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        sendEventMessage(BackendServiceFSM.EventType.BILLING_DISCONNECTED, null);
                    } else if (response == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                            response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        sendEventMessage(BackendServiceFSM.EventType.BILLING_SETUP_FAILED,
                                new BackendServiceFSM.EventParams().createErrorParams(billingResult.getDebugMessage()));
                    } else  {
                        sendEventMessage(BackendServiceFSM.EventType.GET_SKUS_FAILED,
                                new BackendServiceFSM.EventParams().createErrorParams("Can't retrieve products info\nError code: " + response));
                    }
                }
        );
    }

    /**
     * Takes the first purchase in the PURCHASED state and skips entries in other states. If that
     * purchase holds more than one product, it posts GET_PURCHASES_FAILED and checks no later
     * entries. GET_PURCHASES_SUCCESS with null params means no subscription was found, and
     * mPurchase stays null.
     */
    private void getPurchases() {
        mPurchase = null;
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, list) -> {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "queryPurchasesAsync: " + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            Log.d(TAG, "purchase: " + purchase.toString());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (purchase.getProducts().size() != 1) {
                                    sendEventMessage(BackendServiceFSM.EventType.GET_PURCHASES_FAILED,
                                            new BackendServiceFSM.EventParams().createErrorParams("Unexpected purchase data"));
                                    return;
                                }
                                mPurchase = purchase;
                                // Stored before the event is posted, so the FSM can already read
                                // the order id when it handles GET_PURCHASES_SUCCESS.
                                mSettings.setString(BackendServiceFSM.SettingKey.KEY_ORDER_ID, purchase.getOrderId());
                                sendEventMessage(BackendServiceFSM.EventType.GET_PURCHASES_SUCCESS,
                                        new BackendServiceFSM.EventParams().purchaseParams(
                                                purchase.getPurchaseToken(), purchase.getProducts().get(0), purchase.isAcknowledged()));
                                return;
                            }
                        }

                        sendEventMessage(BackendServiceFSM.EventType.GET_PURCHASES_SUCCESS, null);
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        sendEventMessage(BackendServiceFSM.EventType.BILLING_DISCONNECTED, null);
                    } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        sendEventMessage(BackendServiceFSM.EventType.BILLING_SETUP_FAILED,
                                new BackendServiceFSM.EventParams().createErrorParams(billingResult.getDebugMessage()));
                    } else  {
                        sendEventMessage(BackendServiceFSM.EventType.GET_PURCHASES_FAILED,
                                new BackendServiceFSM.EventParams().createErrorParams("Can't retrieve purchases\nError code: " + responseCode));
                    }
                });
    }

    /**
     * Builds a new client on each call and reports the connection result as BILLING_SETUP_SUCCESS
     * or BILLING_SETUP_FAILED with the debug message.
     */
    private void setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged here; queries that then fail with
                // SERVICE_DISCONNECTED post BILLING_DISCONNECTED, which lets the FSM react.
                Log.i(TAG, "onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: result code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    sendEventMessage(BackendServiceFSM.EventType.BILLING_SETUP_SUCCESS, null);
                } else {
                    sendEventMessage(BackendServiceFSM.EventType.BILLING_SETUP_FAILED, (new BackendServiceFSM.EventParams())
                            .createErrorParams(billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Acknowledges the given purchase token; the result is posted as ACKNOWLEDGE_PURCHASE_SUCCESS
     * or mapped the same way as the query errors.
     */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "acknowledgePurchaseResponseListener responseCode: " + responseCode);

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                sendEventMessage(BackendServiceFSM.EventType.ACKNOWLEDGE_PURCHASE_SUCCESS, null);
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                sendEventMessage(BackendServiceFSM.EventType.BILLING_DISCONNECTED, null);
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
                    responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                sendEventMessage(BackendServiceFSM.EventType.BILLING_SETUP_FAILED,
                        new BackendServiceFSM.EventParams().createErrorParams(billingResult.getDebugMessage()));
            } else  {
                sendEventMessage(BackendServiceFSM.EventType.ACKNOWLEDGE_PURCHASE_FAILED,
                        new BackendServiceFSM.EventParams().createErrorParams(billingResult.getDebugMessage()));
            }
        });
    }

    /**
     * Parses the stream into a VpnProfile, tags it with the current user and renames it, then
     * validates it. Both parse errors and validation failures surface as IOException, so callers
     * handle a single type. A profile is stored only after it passes validation: its own file
     * first, then the manager's list, then the saved list.
     */
    private void importOvpnProfile(InputStream ovpn) throws IOException {
        ConfigParser cp = new ConfigParser();

        try {
            InputStreamReader is=new InputStreamReader(ovpn);
            BufferedReader br=new BufferedReader(is);
            cp.parseConfig(br);
            VpnProfile vp = cp.convertProfile(); //Analysiere Config

            // Sets the custom options to one comment line naming the current profile, e.g. "#
            // User: u1" for a profile named "u1".
            vp.mCustomConfigOptions = "# User: " + getProfile().name;
            vp.mName = USIP_VPNPROFILE_NAME;

            // checkProfile returns a string resource id; any id other than no_error_found becomes
            // the IOException's message through getString.
            int profileError = vp.checkProfile(getApplicationContext());
            if (profileError != R.string.no_error_found) {
                throw new IOException(getString(profileError));
            }

            vp.mProfileCreator = "com.melrorel.vpn";
            ProfileManager.saveProfile(getApplicationContext(), vp);
            ProfileManager.getInstance(getApplicationContext()).addProfile(vp);
            ProfileManager.getInstance(getApplicationContext()).saveProfileList(getApplicationContext());
        } catch (ConfigParser.ConfigParseError cpe) {
            throw new IOException(cpe.getMessage());
        }
    }

    /**
     * A config is usable only when the named profile exists and KEY_USERID_CONFIG matches what
     * BackendServiceFSM stores there: URI_BACKEND followed by ":" and the current profile name.
     * For example, with the name "u1" the stored value must end in ":u1".
     */
    private boolean checkConfigOvpnFile() {
        VpnProfile profile = ProfileManager.getInstance(getApplicationContext()).getProfileByName(USIP_VPNPROFILE_NAME);
        // Without a saved profile under USIP_VPNPROFILE_NAME, the config counts as unusable
        // whatever the stored setting says.
        if (profile == null) return false;

        return PasswordHelper.stringEqu(getSettings().getString(BackendServiceFSM.SettingKey.KEY_USERID_CONFIG),
                    BackendServiceFSM.URI_BACKEND + ":" + getProfile().name);
    }
}
