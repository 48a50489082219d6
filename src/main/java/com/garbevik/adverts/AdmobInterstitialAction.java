/*
 * Loads an AdMob interstitial for an activity unless a "noads" flag is set in either of two
 * preference files, and can show it as soon as it loads. Showing is gated by a capping event whose
 * state lives in the shared "capping" preferences under the name "INTERSTITIALS", and every close
 * records the next allowed show time. The constructor attaches the listener before the first load
 * request, and the listener can request a fresh ad after each close.
 */
package com.garbevik.adverts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldazo.mobile.tools.activities.BaseActivityAction;
import com.veldazo.mobile.tools.capping.ServiceCappingEvent;
import com.veldazo.mobile.tools.commonutils.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

public class AdmobInterstitialAction extends BaseActivityAction {
    /**
     * Both fields stay null when ads are disabled; the ad also stays null when no unit id resource
     * is found.
     */
    private ServiceCappingEvent serviceCappingEvent;
    private InterstitialAd mInterstitialAd;

    public AdmobInterstitialAction(Activity activity, boolean showOnLoaded) {
        this(activity, showOnLoaded, false);
    }

    public AdmobInterstitialAction(Activity activity, boolean showOnLoaded, boolean requestOnClosedListener) {
        super(activity);

        final SharedPreferences adPref = activity.getSharedPreferences("GTS", 0);
        final SharedPreferences gamePref = activity.getSharedPreferences("gamePref", 0);

        // A true flag in either file disables ads, so no capping event, ad object or request is
        // created.
        boolean noAds = adPref.getBoolean("noads", false) || gamePref.getBoolean("noads", false);

        if (!noAds) {
            serviceCappingEvent = getServiceCappingEvent();

            final String id = ResourceUtils.getStringFromResources("admob_interstitial_id", activity);

            // Without a non-empty unit id no ad object exists and nothing is loaded.
            if (id != null && !id.equals("")) {
                mInterstitialAd = new InterstitialAd(activity);
                mInterstitialAd.setAdUnitId(id);

                AdListener mAdsListener = getAdListener(activity, showOnLoaded, requestOnClosedListener);
                mInterstitialAd.setAdListener(mAdsListener);
                // Requested only after the listener is set, so the load callback reaches it.
                requestNewInterstitial();
            }
        }
    }

    /**
     * With these values the first show waits 60 s, each later show adds 20 s, capped at 180 s, and
     * the phase resets once 900 s pass beyond the stored next-allowed time.
     */
    public static ServiceCappingEvent getServiceCappingEvent() {
        return new ServiceCappingEvent.Builder()
                .setEventName("INTERSTITIALS")
                .setTimeUnit(TimeUnit.SECONDS)
                .setMaxTime(180)
                .setTimeToResetEvent(900)
                .setIncrementsSize(20)
                .setFirstPeriodTime(60)
                .build();
    }

    private AdListener getAdListener(final Activity activity, final boolean showOnLoaded, final boolean requestOnClosedListener) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded ad that is blocked by capping is not shown here; show() is posted to
                // the UI thread.
                if (showOnLoaded && serviceCappingEvent.canBeUsed(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.show();
                        }
                    });
                }
            }

            @Override
            public void onAdClosed() {
                if (requestOnClosedListener) requestNewInterstitial();
                // Recording the close advances the capping phase and sets the next allowed time.
                serviceCappingEvent.saveWhenShowAdMob(activity);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.e("Ads", "Failed to load interstitial: " + error);
            }
        };
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
