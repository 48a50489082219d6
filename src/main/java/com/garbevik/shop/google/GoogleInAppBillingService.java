/*
 * Starts a Google Play billing purchase for a product id. It uses SKU details already held by
 * BluebirdBilling and the billing client that the application object provides. Both purchase
 * methods are static, so the singleton instance is not needed to call them.
 */
package com.garbevik.shop.google;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.garbevik.shop.BillingApplication;
import com.garbevik.shop.BluebirdBilling;

public class GoogleInAppBillingService {

    private static final GoogleInAppBillingService INSTANCE = new GoogleInAppBillingService();

    private GoogleInAppBillingService() {
    }

    public static GoogleInAppBillingService instance() {
        return INSTANCE;
    }

    public static Integer buyProduct(Activity activity, String googleProductId) {
        return startBuyIntent(activity, googleProductId);
    }

    public static Integer startBuyIntent(Activity activity, String googleProductId) {
        // Returns -1 without launching anything when details for this id have not been loaded.
        if(!BluebirdBilling.getSkuDetails().containsKey(googleProductId)) {
            return -1;
        }

        SkuDetails skuDetails = (SkuDetails) BluebirdBilling.getSkuDetails().get(googleProductId);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The activity's Application must be a BillingApplication or this cast throws; the result
        // is whatever launchBillingFlow returns.
        return ((BillingApplication) activity.getApplication())
                .getBillingClientLifecycle()
                .launchBillingFlow(activity, flowParams);
    }
}
