/*
 * Stand-in for the app store's in-app billing library (the store's billing service is not part of
 * this build). Billing is always available, every product has a price text, and nothing is
 * purchased. Only a test may mark a product purchased, through setPurchasedForTest
 * (and undo it with clearPurchasesForTest).
 */
package com.store.billing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StoreBilling {
    /** Extra of a purchase-flow result intent naming the product bought. */
    public static final String EXTRA_PRODUCT_ID = "productId";
    /** Request code the store's purchase flow answers with. */
    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    private static final Map<String, String> purchaseTokens = new HashMap<String, String>();

    private StoreBilling() {
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static String getPriceText(String productId) {
        return productId == null ? null : "US$1.99";
    }

    /** The purchase token of an owned product, or null when it is not purchased. */
    public static synchronized String getPurchaseToken(String productId) {
        return purchaseTokens.get(productId);
    }

    /** For tests only: the store then reports productId as purchased. */
    public static synchronized void setPurchasedForTest(String productId) {
        purchaseTokens.put(productId, "test." + UUID.randomUUID());
    }

    /** For tests only: forgets every purchase set by setPurchasedForTest. */
    public static synchronized void clearPurchasesForTest() {
        purchaseTokens.clear();
    }
}
