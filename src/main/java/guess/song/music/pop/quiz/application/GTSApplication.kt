/*
 * Starts the app process by setting up Firebase and Koin (app, leaderboard and stats modules). It
 * then fetches the server date from LeaderboardService in the background and installs a crash
 * handler. After that it sets up Firebase offline persistence, Realm, the Facebook SDK, offline
 * JSON data, consent info, the coin counter and a notification channel. Koin must start before
 * LeaderboardService is looked up and before coinsService is first read at
 * CounterServiceHolder.init. MultiDex is installed in attachBaseContext, which runs before
 * onCreate.
 */
package guess.song.music.pop.quiz.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.multidex.MultiDex

import com.veldazo.mobile.consent.ConsentInformationRequest
import com.veldazo.mobile.leaderboards.leaderboardModule
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.stats.statsModule
import com.veldazo.mobile.tools.counter.BasicCounterServiceFactory
import com.garbevik.shop.BillingApplication
import com.garbevik.shop.defaultimpl.CounterServiceHolder
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase

import guess.song.music.pop.quiz.appModule
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.OfflineJsonDataService

import io.realm.Realm

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.startKoin
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.koin.standalone.inject

class GTSApplication : BillingApplication(), KoinComponent {
    private var firebaseDatabase: FirebaseDatabase? = null
    /**
     * Lazy Koin injection: reading this before initKoin has run would fail because no Koin context
     * exists yet.
     */
    val coinsService: CoinsService by inject()

    override fun onCreate() {
        super.onCreate()


        firebaseInit()
        initKoin()

        // This runs on GlobalScope so onCreate does not wait for the network. The lookup works
        // because initKoin has already run.
        GlobalScope.launch {
            StandAloneContext.getKoin().koinContext.get<LeaderboardService>().getDateFromServer()
        }

        // The previous handler is captured before it is replaced so that crashes can still be
        // passed on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        setAdmobExceptionHandler(defaultHandler)

        // Firebase requires setPersistenceEnabled before any other use of the database instance.
        // The field starts null, so this runs once per process.
        if (firebaseDatabase == null) {
            firebaseDatabase = FirebaseDatabase.getInstance()
            firebaseDatabase?.setPersistenceEnabled(true)
        }

        Realm.init(this)

        FacebookSdk.sdkInitialize(this.applicationContext)

        OfflineJsonDataService.init(this.applicationContext)

        ConsentInformationRequest.requestConsentInfoUpdate(this)

        CounterServiceHolder.init(coinsService)

        createNotificationChannel()
    }

    private fun firebaseInit() {
        FirebaseApp.initializeApp(this.applicationContext)
    }

    private fun initKoin() {
        startKoin(this, listOf(appModule, leaderboardModule, statsModule))
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older devices skip this.
        // Notifications must use the id "gtschannel" to appear here, and low importance means they
        // make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Friends Scores"
            val descriptionText = "GTS notification channel"
            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel("gtschannel", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**Sets admob exception handler that sends exceptions to counter
     * @param originalHandler original exception handler to assign as additional handler
     * */
    private fun setAdmobExceptionHandler(originalHandler: Thread.UncaughtExceptionHandler?) {
        // Every uncaught exception adds 1 to the "APP_FAIL" counter. Exceptions on threads named
        // "AdWorker…" stop there and are not passed on. Any other exception goes to the previous
        // handler, or, if there is none, is rethrown wrapped in a RuntimeException.
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, exception: Throwable ->
            BasicCounterServiceFactory.getInstance(this.applicationContext, "APP_FAIL").add(1)
            if (!thread.name.startsWith("AdWorker")) {
                if (originalHandler != null) {
                    originalHandler.uncaughtException(thread, exception)
                } else {
                    throw RuntimeException("No default uncaught exception handler.", exception)
                }
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed here, before onCreate, so that classes in secondary dex files can load during
        // startup.
        MultiDex.install(this)
    }

}
