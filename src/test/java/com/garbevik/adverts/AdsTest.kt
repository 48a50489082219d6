package com.garbevik.adverts

import android.os.Looper.getMainLooper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.veldazo.mobile.tools.ads.NoAdsService
import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.activities.MainAActivity
import guess.song.music.pop.quiz.utils.ConfigUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    @Test
    fun interstitialShowsAgainOnlyAfterItsCappingPeriod() {
        val looper = shadowOf(getMainLooper())
        looper.idleFor(Duration.ofMinutes(30)) // long after any earlier ad
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AdmobInterstitial.fetch(app) // as the splash does
        looper.idle()
        var done = false
        val show = { done = false; AdmobInterstitial.showAndDo(activity) { done = true }; done }

        assertFalse(show()) // the ad shows first; the action follows its dismissal
        looper.idle()
        assertTrue(done)
        looper.idleFor(Duration.ofSeconds(49))
        assertTrue(show()) // capped: no ad, the action runs at once
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(show())
        looper.idle()
        looper.idleFor(Duration.ofSeconds(69)) // each ad makes the next wait 20 s longer
        assertTrue(show())
    }

    @Test
    fun consentFormShowsAtTheMainScreenInGdprCountriesAndAgainFromTheSettingsButton() {
        ConfigUtils.storeCountryCode(app, "de")
        try {
            val consent = ConsentInformation.getInstance(app)
            assertEquals(ConsentStatus.UNKNOWN, consent.consentStatus)
            val main = Robolectric.buildActivity(MainAActivity::class.java).setup().get()
            waitFor { consent.consentStatus == ConsentStatus.NON_PERSONALIZED }

            System.setProperty("consent.formStatus", "PERSONALIZED")
            System.setProperty("consent.adFree", "true")
            main.findViewById<View>(R.id.settings).performClick()
            main.findViewById<View>(R.id.settings_ad_consent).performClick()
            waitFor { consent.consentStatus == ConsentStatus.PERSONALIZED }
            assertFalse(NoAdsService.hasNoAds(app)) // ad-free chosen, but the store sells nothing here
        } finally {
            System.clearProperty("consent.formStatus")
            System.clearProperty("consent.adFree")
            Config.countryCode = null
        }
    }
}
