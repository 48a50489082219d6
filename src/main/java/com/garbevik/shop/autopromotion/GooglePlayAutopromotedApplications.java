/*
 * Google Play view of the promoted apps: seven entries each wrap a DefaultAutopromotedApplication
 * and forward all data getters to it, adding only a Play Store intent tagged with a campaign ID.
 * getAll supplies the array that AutopromotionUtils hashes and checks.
 */
package com.garbevik.shop.autopromotion;

import android.content.Context;
import android.content.Intent;

import com.veldazo.mobile.tools.autopromotion.Application;
import com.veldazo.mobile.tools.google.analytics.GoogleAnalyticsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum GooglePlayAutopromotedApplications implements Application {

    /**
     * P1W and P1CITY from the default catalogue have no entry here, so getAll never returns them.
     */
    GTS(DefaultAutopromotedApplication.GTS),
    MMQUIZ(DefaultAutopromotedApplication.MMQUIZ),
    WIB(DefaultAutopromotedApplication.WIB),
    WTW(DefaultAutopromotedApplication.WTW),
    POP_WORD(DefaultAutopromotedApplication.POP_WORD),
    WTS(DefaultAutopromotedApplication.WTS),
    WTP(DefaultAutopromotedApplication.WTP);

    private DefaultAutopromotedApplication delegate;

    GooglePlayAutopromotedApplications(DefaultAutopromotedApplication delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getUserFriendlyName(Context context) {
        return delegate.getUserFriendlyName(context);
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
    public String getRecommendation(Context context) {
        return delegate.getRecommendation(context);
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
    public Intent getIntentToStore(Context context, final String campaignIdParam) {
        // Builds the store intent from the delegate's package name and the campaign ID through
        // GoogleAnalyticsUtils.
        return GoogleAnalyticsUtils.getIntentToAppWithAnalytics(getAppPackage(), context, campaignIdParam);
    }

    public static Application[] getAll() {
        // Collecting into a HashSet makes the array order follow hash iteration rather than
        // declaration order, so callers must not rely on position.
        Set<Application> listOfAll = new HashSet<>();
        for (GooglePlayAutopromotedApplications someApp : GooglePlayAutopromotedApplications.values()) {
            listOfAll.add(someApp);
        }
        return listOfAll.toArray(new Application[listOfAll.size()]);
    }
}
