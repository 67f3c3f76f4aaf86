package com.branovel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.store.billing.StoreBilling;

/**
 * The app's side of in-app billing over the store's billing library. The listener hears back on the
 * main thread after construction, never from inside the constructor.
 */
public class BillingHelper {

    public interface BillingListener {
        void onBillingError(int errorCode, Throwable error);

        /** Called only when the store reports a purchase. */
        void onPurchaseResult(String productId, PurchaseInfo info);

        /** Billing is ready: product details can be read. */
        void loadPrice();

        /** The owned purchases are known: isPurchased can be asked. */
        void checkPurchaseStatus();
    }

    private final BillingListener listener;

    public static boolean isBillingAvailable(Context context) {
        return StoreBilling.isAvailable(context);
    }

    /** The license key and merchant id are handed over by the callers; the stand-in store checks neither. */
    public BillingHelper(Context context, String licenseKey, String merchantId, BillingListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingHelper.this.listener.checkPurchaseStatus();
                BillingHelper.this.listener.loadPrice();
            }
        });
    }

    /** Details of a product, or null when the store has none. May run off the main thread. */
    public ProductDetails getProductDetails(String productId) {
        String priceText = StoreBilling.getPriceText(productId);
        return priceText == null ? null : new ProductDetails(priceText);
    }

    public boolean isPurchased(String productId) {
        return StoreBilling.getPurchaseToken(productId) != null;
    }

    /**
     * Handles an activity result. Returns false when it is not the store's purchase-flow result;
     * a successful one naming an owned product is reported through onPurchaseResult.
     */
    public boolean m6181a(int requestCode, int resultCode, Intent data) {
        if (requestCode != StoreBilling.PURCHASE_FLOW_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            String productId = data.getStringExtra(StoreBilling.EXTRA_PRODUCT_ID);
            String token = StoreBilling.getPurchaseToken(productId);
            if (token != null) {
                listener.onPurchaseResult(productId, new PurchaseInfo(token));
            }
        }
        return true;
    }
}
