/*
 * Asks the consent SDK for a fresh consent status from a GlobalScope coroutine on the IO
 * dispatcher, so the work is not tied to the caller's lifecycle and the returned Job is the only
 * handle on it. On success the status name is written under "consent" in the "gamePref"
 * preferences. On failure only an error is logged, and any value stored earlier remains.
 */
package com.veldazo.mobile.consent

import android.content.Context
import android.util.Log
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ConsentInformationRequest {

    /**
     * Requests a consent status update in the background and stores the result.
     */
    fun requestConsentInfoUpdate(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        val gamePref = context.getSharedPreferences("gamePref", 0)
        val consentInformation = ConsentInformation.getInstance(context)
        consentInformation.requestConsentInfoUpdate(
                arrayOf("pub-0000000000000000"),
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        Log.e("ads-consent", "consent info updated: " + consentStatus.name)
                        gamePref.edit().putString("consent", consentStatus.name).apply()
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        Log.e("ads-consent", "Error while updating consent info: $errorDescription")
                    }
                })
    }

}
