/*
 * Exposes three promoted apps for the Amazon store by wrapping default entries and forwarding
 * every metadata call to them. Only the store intent differs: it opens Amazon's appstore web link
 * for the wrapped package instead of the default store link.
 */
package com.garbevik.shop.autopromotion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldazo.mobile.tools.autopromotion.Application;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

enum AmazonAutopromotedApplications implements Application {
    PWR(DefaultAutopromotedApplication.POP_WORD), P1W(DefaultAutopromotedApplication.P1W), P1CITY(DefaultAutopromotedApplication.P1CITY);

    private DefaultAutopromotedApplication delegate;

    private AmazonAutopromotedApplications(DefaultAutopromotedApplication app) {
        this.delegate = app;
    }

    @Override
    public String getUserFriendlyName(Context ctx) {
        return delegate.getUserFriendlyName(ctx);
    }

    @Override
    public String getAppPackage() {
        return delegate.getAppPackage();
    }

    @Override
    public int getIconResourceId() {
        return delegate.getIconResourceId();
    }

    @Override
    public String getRecommendation(Context ctx) {
        return delegate.getRecommendation(ctx);
    }

    @Override
    public int getWeight() {
        return delegate.getWeight();
    }

    @Override
    public List<String> getCountries() {
        return delegate.getCountries();
    }

    @Override
    public Intent getIntentToStore(Context context, String appName) {

        Intent goToMarket;
        goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + delegate.getAppPackage()));

        return goToMarket;

    }

    public static Application[] getAll() {
        // Collecting through a HashSet leaves the returned array in hash order, not declaration
        // order.
        Set<Application> applicationSet = new HashSet<Application>();


        for (Application a : values()) {
            applicationSet.add(a);
        }

        return applicationSet.toArray(new Application[applicationSet.size()]);
    }
}
