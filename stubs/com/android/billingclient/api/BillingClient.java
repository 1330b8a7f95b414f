/*
 * Stand-in for Google Play Billing (the Play Store is not rebuilt): the client of the stand-in
 * store (Store). It answers on the caller's thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build checks nothing, and enablePendingPurchases above has no effect; the Play
         * Billing library's build throws IllegalArgumentException when no purchases-updated
         * listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = Store.answer("startConnection");
        ready = result.getResponseCode() == BillingResponseCode.OK;
        listener.onBillingSetupFinished(result);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** The store's answer to a call: disconnected unless connected, and a lost connection stays lost. */
    private BillingResult answer(String call) {
        BillingResult result = ready ? Store.answer(call)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store");
        // Nothing in this stub ever calls onBillingServiceDisconnected; the library calls it when
        // its service connection drops.
        ready = result.getResponseCode() != BillingResponseCode.SERVICE_DISCONNECTED;
        return result;
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = answer("queryProductDetailsAsync");
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = Store.findProduct(product.productId);
            if (ok(result) && details != null) found.add(details);
        }
        listener.onProductDetailsResponse(result, found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = answer("queryPurchasesAsync");
        listener.onQueryPurchasesResponse(result, ok(result) ? new ArrayList<>(Store.purchases) : List.of());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = answer("acknowledgePurchase");
        Purchase purchase = Store.findPurchase(params.purchaseToken);
        if (ok(result) && purchase == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        } else if (ok(result)) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    /**
     * The user's way through the store's purchase screen. Unless a test let the store be paid, it
     * ends with no purchase; paid, it buys the first product, in place of the purchase it updates.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer("launchBillingFlow");
        List<Purchase> bought = null;
        if (ok(result) && !Store.paying) {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store takes no payment here");
        } else if (ok(result)) {
            if (params.subscriptionUpdateParams != null) {
                Store.purchases.remove(Store.findPurchase(params.subscriptionUpdateParams.oldPurchaseToken));
            }
            bought = List.of(Store.buy(params.productDetailsParamsList.get(0).productDetails.getProductId()));
        }
        // The listener hears the outcome before launchBillingFlow returns; in the library it comes
        // after the purchase screen closes.
        purchasesUpdatedListener.onPurchasesUpdated(result, bought);
        return result;
    }
}
