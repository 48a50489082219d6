/*
 * Shows a splash screen while start-up work runs in parallel coroutines, then hands over to the
 * main activity. onCreate launches four async jobs: category loading and reopening, a no-media
 * file plus first-run stamp, the background-music flag with an app-start event, and ad fetching on
 * the main thread. It sets areAyncJobsReady once all four have finished. The category job also
 * posts CategoriesDataLoaded, which the Otto subscriber turns into isReadyToStartMainActivity. A
 * StartMainWaiter thread polls both volatile flags against startTime and calls startMainActivity,
 * which finishes this activity.
 */
package guess.song.music.pop.quiz.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.veldazo.mobile.tools.capping.CappingEvent
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.geolocalization.GeolocalizationUtils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.challange.ChallengeGroupsConfig
import guess.song.music.pop.quiz.db.CategoryDAO
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId
import guess.song.music.pop.quiz.events.CategoriesDataLoaded
import guess.song.music.pop.quiz.game.event.AppStartEvent
import guess.song.music.pop.quiz.game.event.manager.GameEventManager
import guess.song.music.pop.quiz.media.MediaRepositoryFactory
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.utils.BackgroundMusicPreference
import guess.song.music.pop.quiz.utils.ConfigUtils
import guess.song.music.pop.quiz.utils.Utils

import com.garbevik.adverts.AdmobInterstitial
import com.garbevik.shop.reward.AdmobRewardedVideo

import io.realm.Realm

import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.doAsync

import cyrotro.song.music.pop.quiz.R

class WelcomeActivity : AbstractActivityGTS() {
    /**
     * Set when the instance is constructed, so the waiter's minimum and maximum times count from
     * activity creation, not from when its thread starts.
     */
    val startTime = System.currentTimeMillis()
    /**
     * Volatile because the flags are written off the UI thread and read by the waiter's polling
     * loop, which must see each update.
     */
    @Volatile
    var isReadyToStartMainActivity: Boolean = false
    @Volatile
    var areAyncJobsReady: Boolean = false

    /**
     * The write runs on a new thread, so wereCategoriesReopen can still return false until that
     * thread has run.
     */
    private fun setWereCategoriesReopenAsync(value: Boolean) {
        Thread(Runnable {
            getSharedPreferences("GTS", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("were categories reopened", value)
                    .apply()
        }).start()
    }

    private fun startMainActivityWhenItIsReady() {
        // Polls every 200 ms and opens the main activity once both flags are set and at least 3
        // whole seconds have passed, or regardless of the flags once elapsed whole seconds exceed
        // 15. Example: jobs done at 1 s start it at about 3 s; stuck jobs start it at about 16 s,
        // since 15999 ms divides down to 15.
        Thread(StartMainWaiter(200, this, 3, 15)).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDebug = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome)

        MobileAds.initialize(this) {}
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG)
                .setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID"))
                .build())

        // touches the enum so that it gets initialised early
        ChallengeGroupsConfig.values()

        obtainAndSaveCountryCode()

        // If the post were missed, isReadyToStartMainActivity would stay false and only the
        // 15-second limit would open the main activity.
        EventBus.register(this)

        // GlobalScope ties the job to no lifecycle, so it keeps running after the activity is
        // destroyed. If any child throws, its await rethrows and areAyncJobsReady is never set,
        // leaving the waiter to use the 15-second limit.
        GlobalScope.launch {
            val categoryDataLoadedTask = async {
                CategoryServiceNew.getAllCategoriesGroupedByCategoryGroup()
                // onCategoriesDataLoaded receives this while the activity is registered, from
                // onCreate (before this job starts) to onDestroy.
                EventBus.post(CategoriesDataLoaded())
                // Runs after the post, so the main activity may already be opening while unlocked
                // categories are still being copied into Realm.
                reopenCategories()
            }

            val noMediaFileTask = async {
                createNoMediaFile()
                stampFirstRun()
            }
            val beBackgroundMusicFlagTask = async {
                val isBgcEnabled = BackgroundMusicPreference.isBackgroundMusicEnabled(this@WelcomeActivity.applicationContext)
                Config.isBackgroundMusicEnabled = isBgcEnabled
                GameEventManager.getInstance(applicationContext)
                        .notifyObserversAndSaveGameState(
                                Utils.singleThreadExecutor,
                                AppStartEvent()
                        )
            }

            // startedLatch is counted down once both fetches have started; the await gives up
            // after 5 seconds.
            val admobInterstitial = async {
                val startedLatch = CountDownLatch(1)
                withContext(Dispatchers.Main) {
                    AdmobInterstitial.fetch(this@WelcomeActivity.applicationContext)
                    AdmobRewardedVideo.fetch(this@WelcomeActivity.applicationContext)
                    startedLatch.countDown()
                }
                try {
                    startedLatch.await(5L, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    Log.e("GTS", e.message, e)
                }
            }

            // The jobs already run concurrently, so awaiting them one by one takes about as long
            // as the slowest one.
            setOf(categoryDataLoadedTask, noMediaFileTask,
                    beBackgroundMusicFlagTask, admobInterstitial).forEach { it.await() }

            areAyncJobsReady = true
        }

        val heading = findViewById<TextView>(R.id.splash_heading)
        heading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_cloud_shake))

        startMainActivityWhenItIsReady()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    /**
     * Copies unlocked category ids from CategoryDAO into Realm in one transaction. Once the
     * preference flag is set at the end, later calls return early. A failure on one id is printed
     * and skipped so the rest are still written. A failing transaction is logged, and the Realm
     * instance is closed in every case.
     */
    fun reopenCategories() {
        if (wereCategoriesReopen()) {
            return
        }
        val context = applicationContext
        val categoryDAO = CategoryDAO(context)
        val unlockedCategoiresNames = categoryDAO.getAllUnlockedCategoriesIds()
        // A Realm instance is bound to the thread that opened it, so the finally closes it on this
        // same thread.
        val realm = Realm.getInstance(RealmDatabase.getConfig())
        try {
            realm.executeTransaction { realmm ->
                for (i in unlockedCategoiresNames) {
                    try {
                        realmm.copyToRealmOrUpdate(UnlockedCateogryId(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("GTS", "incrementing error 2 " + e.message)
        } finally {
            realm.close()
        }
        Log.d("GTS", "unlockedCategoiresNames.size=" + unlockedCategoiresNames.size)
        setWereCategoriesReopenAsync(true)
    }

    private fun wereCategoriesReopen(): Boolean {
        val values = getSharedPreferences("GTS", Context.MODE_PRIVATE)
        return values.getBoolean("were categories reopened", false)
    }

    fun stampFirstRun() {
        val prefs = getSharedPreferences("GTS", Context.MODE_PRIVATE)
        // -1 marks an unset value, so the timestamp is written only on the first run and never
        // overwritten.
        if (prefs.getLong("firstRun", -1L) == -1L) {
            prefs.edit().putLong("firstRun", System.currentTimeMillis()).apply()
        }
    }

    private fun obtainAndSaveCountryCode() {
        // Configured as one use per 24 hours, that is 86,400,000 ms.
        val countryCodeResolverCapping = CappingEvent.Builder()
                .setEventName("country_code_resolver")
                .setDuration(24L * 60L * 60L * 1000L)
                .setTimes(1)
                .setTimeUnit(TimeUnit.MILLISECONDS)
                .create()

        doAsync {

            // The capping check is evaluated first, so its usage call happens on every pass. A
            // refusal still lets the lookup run when no country code has been stored yet.
            if (countryCodeResolverCapping.canBeUsedAndIncreaseUsage(applicationContext) || ConfigUtils.getLastSavedCountyCode(applicationContext) == null) {

                val defaultCountryCode = Locale.getDefault().country
                // The locale country is stored first, when no code has been saved yet, so that a
                // value exists if the IP lookup fails. The empty failure callback leaves the saved
                // value in place.
                if (ConfigUtils.getLastSavedCountyCode(applicationContext) == null) {
                    ConfigUtils.storeCountryCode(applicationContext, defaultCountryCode) //default
                }
                val context = applicationContext
                GeolocalizationUtils.getCountryCodeByIpAddress(
                        { countryCode -> ConfigUtils.storeCountryCode(context, countryCode) }, //better
                        { }
                )

            }

        }
    }


    @Subscribe
    fun onCategoriesDataLoaded(categoriesDataLoaded: CategoriesDataLoaded) {
        // Otto delivers on the posting thread, here a coroutine thread, which is why the field is
        // volatile.
        isReadyToStartMainActivity = true
    }

    /**
     * Called through runOnUiThread by the waiter. finish() drops the splash from the back stack
     * and makes isFinishing true, so both the waiter's loop and its UI-thread guard stop any
     * second start.
     */
    fun startMainActivity() {
        val i = Intent(this@WelcomeActivity, MainAActivity::class.java)
        i.putExtra("afterApplicationStarted", true)
        i.putExtra("showInterstitials", true)
        startActivity(i)
        overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
        finish()
    }

    fun createNoMediaFile() {
        MediaRepositoryFactory.getInstance(applicationContext).createNoMediaFile()
    }
}
