/*
 * Loads and shows one AdMob interstitial at a time, held in a single shared slot inside this
 * singleton. fetch checks the consent status and the no-ads flag, then loads an ad into the slot
 * and attaches a listener. That listener records each showing with InterstitialCappingManager,
 * empties the slot, and starts a new fetch once the ad is dismissed. showLoaded and showAndDo show
 * the ad only when the capping manager allows it. showAndDo also runs a caller action exactly
 * once, whether the ad is shown or skipped.
 */
package com.garbevik.adverts

import android.app.Activity
import android.content.Context
import android.util.Log
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

object AdmobInterstitial {

    /**
     * Stays null until a load succeeds, and is set back to null after a failed load or once the ad
     * has been shown.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Loads nothing when consent is still UNKNOWN in a GDPR-applicable country, when the no-ads
     * flag is set, or when the unit id resource returns null.
     */
    fun fetch(context: Context) {
        val consentInformation = ConsentInformation.getInstance(context)
        val consentStatus = consentInformation.consentStatus
        val gdpr = consentStatus == ConsentStatus.UNKNOWN
                && GDPDCountryChecker.isGDPDApplicable(context)

        if (gdpr || NoAdsService.hasNoAds(context)) {
            return
        }

        val adRequest = AdRequest.Builder().build()
        val resourceName = "admob_interstitial_id"
        val unitId = ResourceUtils.getStringFromResources(resourceName, context)

        if (unitId != null) {
            InterstitialAd.load(context, unitId,
                    adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d("GTS", "Ad was loaded.")
                    mInterstitialAd = interstitialAd

                    // The listener is built with the application context, so the reload it
                    // triggers after dismissal does not depend on the caller's context.
                    interstitialAd.fullScreenContentCallback = getAdListener(context.applicationContext)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("GTS", loadAdError.message)
                    // Clearing the slot here makes the show methods treat a failed load the same
                    // as no ad at all.
                    mInterstitialAd = null
                }
            })
        }
    }

    private fun getAdListener(context: Context): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d("GTS-Ads", "Ad was dismissed.")
                requestNewInterstitial(context)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d("GTS-Ads", "Ad failed to show.")
            }

            /**
             * Emptying the slot here keeps the same ad from being shown again by a later
             * showLoaded or showAndDo.
             */
            override fun onAdShowedFullScreenContent() {
                Log.d("GTS-Ads", "Ad showed fullscreen content.")
                InterstitialCappingManager.INSTANCE.setShown()
                mInterstitialAd = null
            }
        }
    }

    /**
     * Does nothing when no ad is loaded or when capping blocks it.
     */
    fun showLoaded(activity: Activity) {
        val canBeShown = InterstitialCappingManager.INSTANCE.canBeShown()

        if (mInterstitialAd != null && canBeShown) {
            mInterstitialAd!!.show(activity)
        }
    }

    /**
     * The action runs immediately when there is no ad or capping blocks it. Otherwise it runs
     * after the ad is dismissed or fails to show, so it always runs exactly once.
     */
    fun showAndDo(activity: Activity, action: () -> Unit) {
        val interstitialAd = mInterstitialAd
        if (interstitialAd == null) {
            action()
        } else {
            val canBeShown = InterstitialCappingManager.INSTANCE.canBeShown()
            if (canBeShown) {
                val originCallbacks = mInterstitialAd?.fullScreenContentCallback
                // The shown ad is cleared from mInterstitialAd once displayed, so restore on the captured instance
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    // The action runs before the original dismissal callback, which starts the
                    // next fetch.
                    override fun onAdDismissedFullScreenContent() {
                        action()
                        originCallbacks?.onAdDismissedFullScreenContent()
                        interstitialAd.fullScreenContentCallback = originCallbacks
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        action()
                        originCallbacks?.onAdFailedToShowFullScreenContent(adError)
                        interstitialAd.fullScreenContentCallback = originCallbacks
                    }

                    // This forwards to the original callback, which records the showing with the
                    // capping manager and empties the slot.
                    override fun onAdShowedFullScreenContent() {
                        originCallbacks?.onAdShowedFullScreenContent()
                    }
                }
                mInterstitialAd?.show(activity)
            } else {
                action()
            }
        }
    }

    private fun requestNewInterstitial(context: Context) {
        fetch(context)
    }
}
