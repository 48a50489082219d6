/*
 * Loads and shows one AdMob interstitial held in a process-wide singleton. fetch does nothing when
 * consent is unknown in a GDPR-applicable country, or when the user has no ads; otherwise it
 * builds the ad, attaches a listener and requests a G-rated ad. The listener counts down the
 * caller's latch on load and requests a fresh ad after each close. Both show methods need the ad
 * loaded and InterstitialCappingManager's approval, and showAndDo swaps in a wrapping listener so
 * its action runs after the ad closes.
 */
package com.garbevik.adverts

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.util.concurrent.CountDownLatch

object AdmobIntersitial {
    private var mInterstitialAd: InterstitialAd? = null


    fun fetch(context: Context, latch: CountDownLatch) {

        // && binds tighter than ||, so no-ads alone also returns, whatever the consent state.
        if (ConsentInformation.getInstance(context).consentStatus == ConsentStatus.UNKNOWN
                && GDPDCountryChecker.isGDPDApplicable(context)
                || NoAdsService.hasNoAds(context)) return

        //if we have no interstitial id, ignore calling
        val interstitialAdId = ResourceUtils.getStringFromResources("admob_interstitial_id", context)
        if (interstitialAdId == null || interstitialAdId == "")
            return

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd?.adUnitId = interstitialAdId
        var interstitialAdListener = getAdListener(latch)
        mInterstitialAd?.adListener = interstitialAdListener
        requestNewInterstitial()
    }

    private fun getAdListener(latch: CountDownLatch): AdListener {
        return object : AdListener() {
            override fun onAdLoaded() {
                // Only a successful load counts down the latch.
                latch.countDown()
            }

            override fun onAdClosed() {
                // Reloading on close keeps an ad ready for the next show.
                requestNewInterstitial()
            }

            override fun onAdOpened() {
                // Opening records the show so capping can limit later ones.
                InterstitialCappingManager.setShown()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.e("Ads", "Failed to load interstitial: $errorCode")
            }
        }
    }

    fun showLoaded() {
        if (mInterstitialAd?.isLoaded == true && InterstitialCappingManager.canBeShown()) {
            mInterstitialAd?.show()
        } else if (mInterstitialAd == null) {
            Log.d("Ads", "mInterstitialAd == null")
        }
    }

    fun showAndDo(action: () -> Unit){
        // A null ad means fetch returned early, so the action runs with no ad.
        if (mInterstitialAd == null) {
            action()
        } else if (mInterstitialAd?.isLoaded == true && InterstitialCappingManager.canBeShown()) {
            // Kept so the wrapper can forward every event and restore it afterwards.
            val originalAdListener: AdListener? = mInterstitialAd?.adListener
            mInterstitialAd?.adListener = object : AdListener() {
                override fun onAdClosed() {
                    originalAdListener?.onAdClosed()
                    action()
                    // Restoring stops later closes from repeating the action; the original
                    // onAdClosed has already requested a new ad.
                    mInterstitialAd?.adListener = originalAdListener
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    originalAdListener?.onAdFailedToLoad(errorCode)
                    mInterstitialAd?.adListener = originalAdListener
                }

                override fun onAdLeftApplication() {
                    originalAdListener?.onAdLeftApplication()
                    mInterstitialAd?.adListener = originalAdListener
                }

                override fun onAdOpened() {
                    originalAdListener?.onAdOpened()
                }

                override fun onAdLoaded() {
                    originalAdListener?.onAdLoaded()
                }
            }
            mInterstitialAd?.show()
        } else {
            // When the ad is not loaded or capping refuses, the action runs at once.
            action()
        }
    }

    private fun requestNewInterstitial() {
        val extras: Bundle = Bundle().apply {
            putString("max_ad_content_rating", "G")
        }

        val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        // Both callers reach this only after fetch has assigned the ad.
        mInterstitialAd!!.loadAd(adRequest)
    }

}
