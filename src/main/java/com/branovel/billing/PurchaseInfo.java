/*
 * Wraps one purchase token in the nested details.purchaseData.purchaseToken shape. The constructor
 * builds the whole chain, so neither level is null afterwards.
 */
package com.branovel.billing;

/** A purchase the store reported: details.purchaseData.purchaseToken. */
public class PurchaseInfo {
    public Details details;

    public PurchaseInfo(String purchaseToken) {
        details = new Details();
        details.purchaseData = new PurchaseData();
        details.purchaseData.purchaseToken = purchaseToken;
    }

    public static class Details {
        public PurchaseData purchaseData;
    }

    public static class PurchaseData {
        public String purchaseToken;
    }
}
