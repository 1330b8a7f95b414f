/*
 * Stand-in for the Play Store behind Google Play Billing (not rebuilt): the catalogue of this app's
 * three subscriptions and the purchases that the store holds. It answers unpaid: it holds no
 * purchase and takes no payment. Only a test's own call, through the package-private members,
 * can make it hold a purchase, let a billing flow be paid, or answer a call with a failure.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store {
    private static final List<ProductDetails> catalogue = List.of(
            subscription("sub_1t", "P1M", "$4.99"),
            subscription("sub_6t", "P6M", "$24.99"),
            subscription("sub_12t", "P1Y", "$39.99"));

    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    static volatile boolean paying;
    /** Per call name, the response code that the call answers once instead of OK. */
    static final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private static ProductDetails subscription(String productId, String period, String price) {
        return new ProductDetails(productId,
                new ProductDetails.PricingPhase("P3D", "Free"), new ProductDetails.PricingPhase(period, price));
    }

    static Purchase buy(String productId) {
        Purchase purchase = new Purchase(productId);
        purchases.add(purchase);
        return purchase;
    }

    static BillingResult answer(String call) {
        Integer code = failures.remove(call);
        return code == null ? new BillingResult(BillingClient.BillingResponseCode.OK, "")
                : new BillingResult(code, "Store: " + call + " failed with code " + code);
    }

    /** The purchase that a token stands for, as Google tells a vendor's server; null if none. */
    public static Purchase findPurchase(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    public static ProductDetails findProduct(String productId) {
        for (ProductDetails product : catalogue) {
            if (product.getProductId().equals(productId)) return product;
        }
        return null;
    }
}
