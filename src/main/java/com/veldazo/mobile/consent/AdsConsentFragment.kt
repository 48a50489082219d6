/*
 * Shows the ads consent form while the fragment is resumed, for users to whom GDPDCountryChecker
 * says the rules apply and who have not bought the no-ads product. Each onResume runs the country
 * check, then checks the no-ads flag and the stored consent status on the IO dispatcher; only an
 * UNKNOWN status leads to showConsentForm on the main thread. The form is built, loaded, and shown
 * once its loaded callback finds the fragment still added, and choosing the ad-free option starts
 * the "noads" purchase. The fragment is registered on EventBus only between onResume and onPause,
 * so a RequestShowConsentFormEvent opens the form, whatever the status, only in that window.
 */
package com.veldazo.mobile.consent

import android.util.Log
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.geolocalization.GDPDCountryChecker
import com.garbevik.shop.defaultimpl.NoAdsPurchasedEvent
import com.garbevik.shop.google.AbstractInappFragment
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.squareup.otto.Subscribe
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add this fragment to an activity to show the ads consent form if necessary
 */
class AdsConsentFragment : AbstractInappFragment() {
    /**
     * Kept so the loaded callback shows the same form that load was called on; each
     * showConsentForm call replaces it.
     */
    var consentForm: ConsentForm? = null

    override fun onResume() {
        super.onResume()
        loadConsentForm()
        EventBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    private fun loadConsentForm() {
        val ctx = context ?: return
        if (!GDPDCountryChecker.isGDPDApplicable(ctx)) {
            // gdpd is not applicable for the user -> don't show ad consent form
            return
        }
        launch(Dispatchers.IO) {
            if (NoAdsService.hasNoAds(ctx)) {
                // no ad consent needed since user bought noads
                return@launch
            }
            val consentInfo = ConsentInformation.getInstance(ctx)
            if (consentInfo.consentStatus == ConsentStatus.UNKNOWN) {
                // ad consent not loaded yet -> show consent form
                showConsentForm()
            }
        }
    }

    private suspend fun showConsentForm() = withContext(Dispatchers.Main) {
        val url = URL("http://apps.example/privacy-policy")
        val activity = activity ?: return@withContext
        consentForm = ConsentForm.Builder(activity, url)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // The callback returns to the main dispatcher and checks isAdded, because the
                    // fragment can be detached while the form is loading.
                    this@AdsConsentFragment.launch(Dispatchers.Main) {
                        if (isAdded) {
                            // Consent form loaded successfully, show it
                            consentForm?.show()
                        }
                    }
                }

                override fun onConsentFormOpened() {
                    // nothing
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                    // Only an explicit true starts the purchase; null or false leaves ads
                    // unchanged.
                    if (userPrefersAdFree == true) {
                        if (buyProduct("noads") == 7) {
                            NoAdsService.saveNoAds(activity)
                            EventBus.post(NoAdsPurchasedEvent())
                        }
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                    Log.e("ads-consent", "Error while loading consent form: $errorDescription")
                }
            })
            .withPersonalizedAdsOption()
            .withAdFreeOption()
            .build()
        consentForm?.load()
    }

    @Subscribe
    fun onRequestShowConsentForm(requestShowConsentFormEvent: RequestShowConsentFormEvent) = launch(Dispatchers.Main) {
        showConsentForm()
    }
}
