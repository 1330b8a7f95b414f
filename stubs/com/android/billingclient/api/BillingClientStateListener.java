/*
 * Stand-in for Google Play Billing (the Play Store is not rebuilt): told when the connection to the store is made or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
