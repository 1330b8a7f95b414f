package com.android.billingclient.api;

/**
 * A test's own calls into the store stand-in (Store): only these make it hold a purchase, take
 * payment or fail a call.
 */
public final class TestStore {
    /** An empty store that takes no payment and answers every call. */
    public static void reset() {
        Store.purchases.clear();
        Store.paying = false;
        Store.failures.clear();
    }

    public static Purchase purchase(String productId) {
        return Store.buy(productId);
    }

    public static void pay() {
        Store.paying = true;
    }

    /** The named call (a BillingClient method) answers once with this response code. */
    public static void fail(String call, int responseCode) {
        Store.failures.put(call, responseCode);
    }
}
