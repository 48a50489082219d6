package com.veldazo.mobile.tools.google.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GoogleAnalyticsUtils {

    /**
     * A Google Play intent for appPackage whose install referrer names this app as the source and
     * campaign as the campaign, so installs from the promotion can be told apart.
     */
    public static Intent getIntentToAppWithAnalytics(String appPackage, Context context, String campaign) {
        String referrer = "utm_source=" + context.getPackageName() + "&utm_medium=app&utm_campaign=" + campaign;
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id", appPackage)
                .appendQueryParameter("referrer", referrer)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
