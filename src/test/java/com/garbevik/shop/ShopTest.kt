package com.garbevik.shop

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.garbevik.adverts.banner.AdmobActivityAction
import com.garbevik.shop.defaultimpl.ShopActivity
import com.garbevik.shop.reward.AdmobRewardedVideo
import com.google.android.gms.ads.AdView
import com.veldazo.mobile.daily_reward.RewardConfig
import com.veldazo.mobile.daily_reward.Status
import com.veldazo.mobile.daily_reward.service.impl.RewardServiceImpl
import com.veldazo.mobile.daily_reward.utils.PrefUtils
import com.veldazo.mobile.tools.ads.NoAdsService
import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.activities.MyAppsActivity
import guess.song.music.pop.quiz.factories.RewardServiceFactory
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory
import guess.song.music.pop.quiz.service.GtsInAppShopService
import guess.song.music.pop.quiz.service.SpecialOfferService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private val app = RuntimeEnvironment.getApplication()
    private val coins get() = CoinsServiceCryptographicFactory.getInstance(app).current
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        BillingClient.setTestPurchases(null)
        opened.forEach { it.close() }
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get().also { idle() }

    /** The shop, started with the intent that the app's own call builds. */
    private fun openShop(call: (Activity) -> Unit): ShopActivity {
        call(start(FragmentActivity::class.java, Intent()))
        return start(ShopActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /** A screen with the banner, as AbstractActivityGTS.setAdview sets it up. */
    private fun banner(): ViewGroup {
        val activity = start(FragmentActivity::class.java, Intent())
        val container = FrameLayout(activity).apply { id = R.id.adview_container }
        activity.setContentView(container)
        activity.lifecycle.addObserver(AdmobActivityAction(activity))
        idle()
        return container
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            Thread.sleep(10)
            idle()
        }
        assertTrue(condition())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun buyTabListsThePacksAndAnUnpaidPurchaseGrantsNothing() {
        assertTrue(banner().getChildAt(0) is AdView)
        // the coins on the main and categories screens open the full shop
        val shop = openShop { GtsInAppShopService.showFullShop(it) }
        val packs = (1..4).map { shop.findViewById<View>(shop.resources.getIdentifier("inapp${it}_button", "id", shop.packageName)) }
        assertEquals("500 coins", packs[0].findViewById<TextView>(R.id.button_item).text.toString())
        assertEquals("$0.99", packs[0].findViewById<TextView>(R.id.button_price).text.toString())
        assertEquals("10000 coins", packs[3].findViewById<TextView>(R.id.button_item).text.toString())

        val before = coins
        packs[0].performClick()
        idle()
        assertEquals(before, coins)
        assertFalse(NoAdsService.hasNoAds(app))
    }

    @Test
    fun paidPurchasesAddTheirCoinsAndNoAdsHidesTheBanner() {
        BillingClient.setTestPurchases(listOf(
            Purchase("""{"productId":"super","purchaseToken":"t1"}""", ""),
            Purchase("""{"productId":"noads","purchaseToken":"t2"}""", "")))
        // billing is a process-wide singleton: start it afresh, as in a new process
        BluebirdBilling::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val before = coins

        openShop { GtsInAppShopService.showFullShop(it) }
        waitFor { NoAdsService.hasNoAds(app) }
        assertEquals(before + 4000, coins)
        assertEquals(0, banner().childCount)
    }

    @Test
    fun earnTabRewardedVideoAndDailyRewardAddTheirCoins() {
        runBlocking { RewardServiceFactory.getInstance(app).resetRewards() }
        AdmobRewardedVideo.fetch(app) // as the splash does
        idle()
        // the main screen opens the earn tab while a daily reward is ready
        val shop = openShop { GtsInAppShopService.showFullShop(it, false, 1) }
        val before = coins

        shop.findViewById<View>(R.id.offerwall_button).performClick()
        idle()
        assertEquals(before + 25, coins)
        shop.findViewById<View>(R.id.offerwall_button).performClick() // the next video was fetched on dismissal
        idle()
        assertEquals(before + 50, coins)

        waitFor { shop.text(R.id.btn_buy_extra_text) == "GET" }
        shop.findViewById<View>(R.id.btn_buy_extra_wrapper).performClick()
        waitFor { shop.text(R.id.btn_buy_extra_text) == "WAIT" }
        assertEquals(before + 65, coins)
        shop.findViewById<View>(R.id.btn_buy_extra_wrapper).performClick()
        Thread.sleep(100)
        idle()
        assertEquals(before + 65, coins)
    }

    @Test
    fun dailyRewardIsGrantedOncePerPeriodAndStartsOverWhenMissed() = runBlocking {
        val service = RewardServiceImpl(app, RewardConfig.Builder().setContext(app)
            .setDaysBetweenRewards(1).addReward(1, 15).addReward(2, 30).build())
        val now = System.currentTimeMillis()
        assertEquals(0L, service.timeToNextReward())
        assertTrue(service.isRewardAvaiable())
        assertEquals(15, service.getReward().value)
        assertFalse(service.isRewardAvaiable())
        assertEquals(Status.WAITING, service.getStatus())

        PrefUtils.setLastRewardTime(app, now - TimeUnit.HOURS.toMillis(25))
        assertTrue(service.isRewardAvaiable())
        assertEquals(30, service.getReward().value)

        PrefUtils.setLastRewardTime(app, now - TimeUnit.HOURS.toMillis(49))
        assertEquals(Status.MISSED, service.getStatus())
        service.resetRewards()
        assertEquals(15, service.getReward().value)
    }

    @Test
    fun autopromotionOpensTheStoreAndRewardsANewlyInstalledApp() {
        val shop = openShop { GtsInAppShopService.showFullShop(it, false, 1) }
        shop.findViewById<View>(R.id.button_get_app_container).performClick()
        val store = shadowOf(app).nextStartedActivity.data!!
        assertEquals("market", store.scheme)

        val myApps = start(MyAppsActivity::class.java, Intent(app, MyAppsActivity::class.java))
        (myApps.findViewById<ViewGroup>(R.id.my_apps_list).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("market", shadowOf(app).nextStartedActivity.data!!.scheme)

        Thread.sleep(200) // the shop's first check marks the apps already installed
        val before = coins
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.getQueryParameter("id") })
        GtsInAppShopService.checkDueCoins(shop)
        waitFor { coins == before + 50 }
    }

    @Test
    fun specialOfferRewardsATweetWhileItsCountdownRuns() {
        CoinsServiceCryptographicFactory.getInstance(app).minusCoins(coins - 100)
        assertTrue(SpecialOfferService.isRunning(app)) // under 200 coins the 10 h offer starts
        // what the categories screen opens while the offer runs
        val shop = openShop { GtsInAppShopService.showFullShop(it, true, 2) }
        assertTrue(shop.text(R.id.special_left_time).startsWith("09:59"))

        shop.findViewById<View>(R.id.special_twitter_button).performClick()
        assertEquals("twitter.com", shadowOf(app).nextStartedActivity.data!!.host)
        GtsInAppShopService.checkDueCoins(shop)
        assertEquals(150, coins)
        GtsInAppShopService.checkDueCoins(shop)
        assertEquals(150, coins)
    }

    @Test
    fun lockedCategoryBasicShopOffersAPackAndTheFullShop() {
        val shop = openShop { GtsInAppShopService.showBasicShop(it, false) }
        val pack = shop.findViewById<View>(R.id.google_button)
        assertEquals("2000 coins", pack.findViewById<TextView>(R.id.button_item).text.toString())
        assertEquals("$2.99", pack.findViewById<TextView>(R.id.button_price).text.toString())

        shop.findViewById<View>(R.id.full_shop_button).performClick()
        assertEquals("full_shop", shadowOf(app).nextStartedActivity.getStringExtra("shop_type"))
    }
}
