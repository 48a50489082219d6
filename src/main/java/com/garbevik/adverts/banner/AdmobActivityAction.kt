/*
 * Fills an activity's adview_container with an adaptive AdMob banner, driven by the activity's
 * lifecycle events. It holds only the application context and a weak reference to the activity, so
 * it does not keep a destroyed activity alive. On create, it either shrinks the container when ads
 * are off or consent is pending, or reserves the banner's height and starts loading. Each loaded
 * banner animates in with a randomly chosen 3D flip, and the AdView is destroyed on destroy.
 */
package com.garbevik.adverts.banner

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.animations.Flip3dAnimation
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import cyrotro.song.music.pop.quiz.R
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.lang.ref.WeakReference
import java.util.Random

class AdmobActivityAction(activity: Activity) : DefaultLifecycleObserver {

    private val context: Context = activity.applicationContext
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    private val r = Random()

    private lateinit var adView: AdView

    /**
     * Builds a new animation on each read. nextInt(3) already returns 0 to 2, so each of the three
     * flips is picked with equal chance.
     */
    private val randomFlip3dAnimator: Flip3dAnimation
        get() {
            val coin = Math.abs(r.nextInt(3))

            val animation: Flip3dAnimation
            when (coin) {
                0 -> {
                    animation = Flip3dAnimation(180f, 0f, 0f, 50f, Flip3dAnimation.RotateAxis.X)
                }
                1 -> {
                    animation = Flip3dAnimation(-90f, 0f, 0f, 0f, Flip3dAnimation.RotateAxis.X)
                }
                else -> {
                    animation = Flip3dAnimation(90f, 0f, 0f, 0f, Flip3dAnimation.RotateAxis.Y)
                }
            }
            return animation
        }

    /**
     * Uses the container's width when it has been laid out and falls back to the full display
     * width while it is still 0. The width is converted to dp by dividing by the density, e.g.
     * 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private val adSize: AdSize
        get() {
            var adSize: AdSize? = null
            // Determine the screen width (less decorations) to use for the ad width.
            val display = activityRef.get()?.windowManager?.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)

            val density = outMetrics.density
            val container = ResourceUtils.getViewById<View>("adview_container", activityRef.get())
            var adWidthPixels = container.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activityRef.get()!!, adWidth)
            return adSize
        }

    /**
     * The string id is resolved by name in the activity's package. If no such resource exists,
     * getString throws, and the try block in onCreate catches and logs it.
     */
    private val admobUnitId: String
        get() {
            var admobUnitId: String

            val resourceName = "admob_unit_id"
            val id = context.resources
                    .getIdentifier(resourceName, "string", activityRef.get()?.packageName)
            admobUnitId = context.getString(id)
            return admobUnitId
        }

    override fun onCreate(owner: LifecycleOwner) {
        try {
            val activity = activityRef.get() ?: return
            // The AdView is created before the ads check, so onDestroy finds it initialized even
            // when ads are hidden.
            adView = AdView(activity)

            val noAds = NoAdsService.hasNoAds(context)
            val consentInformation = ConsentInformation.getInstance(activity)
            val consentStatus = consentInformation.consentStatus
            val gdpr = consentStatus == ConsentStatus.UNKNOWN
                    && GDPDCountryChecker.isGDPDApplicable(activity)
            if (noAds || gdpr) {
                hideAdview()
            } else {
                // Reserving the banner's height before the ad loads keeps the layout from jumping
                // when the ad arrives.
                getAdviewContainer(activity).minimumHeight = adSize.getHeightInPixels(activity)
                loadAdMob()
            }
        } catch (e: Exception) {
            // Any failure during setup is logged rather than rethrown, so the activity still opens
            // without a banner.
            Log.e("Admob", e.message, e)
        }

    }

    override fun onDestroy(owner: LifecycleOwner) {
        // This guard is needed because onCreate returns before assigning adView if the activity
        // has already been collected.
        if (::adView.isInitialized) {
            adView.destroy()
        }
    }

    private fun hideAdview() {
        val view = ResourceUtils.getViewById<View>("adview_container", activityRef.get())
        // Sets the minimum height to 22 percent of the adview_height dimension, truncated to an
        // int; for example, a 200 px dimension gives 44 px.
        view?.minimumHeight = (activityRef.get()!!.resources.getDimension(R.dimen.adview_height) * 0.22).toFloat().toInt()
    }

    private fun loadAdMob() {
        // The size and unit id are set before loadAd is called.
        adView.adSize = adSize
        adView.adUnitId = admobUnitId
        val activity = activityRef.get() ?: return

        val request = AdRequest.Builder()
                .build()

        val container = getAdviewContainer(activity)
        container.addView(adView)

        adView.adListener = object : AdListener() {
            // This runs on every successful load, so each ad that arrives gets a freshly picked
            // flip animation.
            override fun onAdLoaded() {
                val animationV = randomFlip3dAnimator
                animationV.duration = 700
                animationV.fillAfter = true
                animationV.interpolator = DecelerateInterpolator()
                adView.startAnimation(animationV)
            }

        }
        adView.loadAd(request)
    }

    /**
     * If no view has that id, the cast of null to ViewGroup throws.
     */
    private fun getAdviewContainer(activity: Activity): ViewGroup {
        val adviewContainer =
            activity.findViewById<View>(
                activity.resources
                    .getIdentifier("adview_container", "id", activity.packageName)
            ) as ViewGroup
        return adviewContainer
    }
}
