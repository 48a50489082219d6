/*
 * Loads one AdMob rewarded ad into shared state and credits coins when the user earns its reward.
 * fetch requests an ad unless consent is still unknown where GDPDCountryChecker says the check
 * applies; on success it stores the ad and attaches the full-screen callback built by
 * getAdListener. show plays the stored ad, adds coins to the counter service and posts
 * OnCoinsAddedEvent. The callback clears the stored ad once it is shown and calls fetch again when
 * it is dismissed, so fetch must run once before the first show can play anything.
 */
package com.garbevik.shop.reward

import android.app.Activity
import android.content.Context
import android.util.Log
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import com.garbevik.shop.defaultimpl.CounterServiceHolder
import com.garbevik.shop.event.OnCoinsAddedEvent
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

object AdmobRewardedVideo {

    /**
     * The ad that is ready to show; null before a load succeeds, after a failed load, and from the
     * moment an ad is shown.
     */
    private var mRewardedVideoAd: RewardedAd? = null

    fun fetch(context: Context) {
        var currentlyShowAds = true

        // No ads are loaded while consent is still unknown in a GDPR country
        val consentInformation = ConsentInformation.getInstance(context);
        if (consentInformation.consentStatus === ConsentStatus.UNKNOWN && GDPDCountryChecker.isGDPDApplicable(context)) {
            currentlyShowAds = false
        }
        if (!currentlyShowAds) {
            return
        }
        val admobRewardedVideoId = ResourceUtils.getStringFromResources("admob_reward_unit_id", context)
        val request = AdRequest.Builder().build()
        // Without this resource string no load is requested, so show keeps logging that the ad
        // isn't ready.
        if (admobRewardedVideoId != null) {
            RewardedAd.load(
                context,
                admobRewardedVideoId,
                request,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("Ads-Gts", adError.message)
                        mRewardedVideoAd = null
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        Log.d("Ads-Gts", "Ad was loaded.")
                        mRewardedVideoAd = rewardedAd
                        // The callback gets the application context, which it later passes to
                        // fetch when the ad is dismissed.
                        mRewardedVideoAd?.fullScreenContentCallback = this@AdmobRewardedVideo.getAdListener(context.applicationContext)
                    }
                })
        }
    }

    internal fun getAdListener(context: Context): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d("GTS-Ads", "Ad was dismissed.")
                // Reloading here keeps a fresh ad queued for the next show call.
                AdmobRewardedVideo.fetch(context)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                Log.d("GTS-Ads", "Ad failed to show.")
            }

            override fun onAdShowedFullScreenContent() {
                Log.d("GTS-Ads", "Ad showed fullscreen content.")
                // Cleared on show so a repeated show call cannot replay the same ad before the
                // reload that starts on dismissal.
                mRewardedVideoAd = null
            }
        }
    }

    fun show(activity: Activity) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd?.show(activity) {
                val rewardAmount = it.amount
                val rewardType = it.type
                Log.d("GTS-Ads", "User earned the reward.")
                val coinsCount =
                    ResourceUtils.getStringFromResources("admob_rewarded_video_coins", activity.applicationContext)
                // The resource value wins over the ad's own amount; for example, a value of "50"
                // adds 50 coins whatever amount the ad reports.
                if (coinsCount != null) {
                    CounterServiceHolder.counterService.add(Integer.parseInt(coinsCount))
                } else {
                    CounterServiceHolder.counterService.add(rewardAmount)
                }

                EventBus.post(OnCoinsAddedEvent())
            }
        } else {
            Log.d("GTS-Ads", "The rewarded ad wasn't ready yet.")
        }
    }
}
