/*
 * Application subclass that exposes the BluebirdBilling instance obtained for this Application.
 */
package com.garbevik.shop;

import com.veldazo.mobile.tools.activities.BluebirdApplication;

public class BillingApplication extends BluebirdApplication {

    public final BluebirdBilling getBillingClientLifecycle() {
        return BluebirdBilling.Companion.getInstance(this);
    }
}
