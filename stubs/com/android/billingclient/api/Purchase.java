/*
 * Stand-in for Google Play Billing (the Play Store is not rebuilt): a purchase that the store holds.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final String token = UUID.randomUUID().toString();
    private final String orderId = "GPA.STUB-" + UUID.randomUUID().toString().substring(0, 8);
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        // Always PURCHASED in this stub; the library can also report PENDING or an unspecified
        // state.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{" + productId + ", order " + orderId + ", token " + token + ", acknowledged " + acknowledged + "}";
    }
}
