// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.BillingClient): connects, sells
// nothing and finds no purchases, so the app stays unpaid. Only tests may hand it purchases (setTestPurchases).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient() {
    }

    /**
     * FOR TESTS ONLY: the purchases that queries find from now on (null or empty: none). The app's
     * own code never calls this; without it the client always answers unpaid.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        synchronized (testPurchases) {
            testPurchases.clear();
            if (purchases != null) {
                testPurchases.addAll(purchases);
            }
        }
    }

    private static List<Purchase> purchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always succeeds with OK on the main looper and onBillingServiceDisconnected is
     * never called, unlike the real client, which binds to the Play service and can fail or
     * disconnect.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /** No product is on sale, so no details come back. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = result();
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, Collections.emptyList()));
    }

    /**
     * The SKU type is ignored: every test purchase comes back for both in-app and subscription
     * queries, where the real client returns only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = result();
        List<Purchase> found = result.getResponseCode() == BillingResponseCode.OK ? purchases() : Collections.emptyList();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        BillingResult result = result();
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase : purchases()) {
                records.add(new PurchaseHistoryRecord(purchase.getSkus()));
            }
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result, records));
    }

    /** A consumed purchase is no longer found by queries. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (ready) {
            synchronized (testPurchases) {
                for (Purchase purchase : testPurchases) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        testPurchases.remove(purchase);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        } else {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        }
        BillingResult result = new BillingResult(code, "");
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    /** Nothing can be bought here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device");
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    /** No purchase can start here, so the purchases listener never hears of one. */
    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing and build does not require it, unlike the real builder, which throws
         * when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
