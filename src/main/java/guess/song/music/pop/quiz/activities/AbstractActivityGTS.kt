/*
 * Base activity that gives each subclass a session-tracking observer, an edge-to-edge window with
 * transparent system bars, a main-thread coroutine scope and a headless toast fragment. onCreate
 * creates the job that coroutineContext reads, and onDestroy cancels it, so coroutines on this
 * scope end with the activity. Subclasses call setAdview to attach the banner and start a one-time
 * background sync of a no-ads purchase.
 */
package guess.song.music.pop.quiz.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.core.view.WindowCompat

import com.veldazo.mobile.tools.activities.AbstractFragmentActivity
import com.garbevik.adverts.banner.AdmobActivityAction
import com.garbevik.facebook.support.android.FacebookSupportService

import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.fragments.ToastFragment
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.service.tracking.SessionTrackingActivityAction

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

abstract class AbstractActivityGTS : AbstractFragmentActivity(), CoroutineScope {

    protected lateinit var job: Job

    /**
     * Built anew from job on each read, so reading it before onCreate assigns job throws
     * UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val serverSynchronizationService by inject<ServerSynchronizationService>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // add life cycle observer
        lifecycle.addObserver(SessionTrackingActivityAction(this));

        // this will enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // let the window draw the system bar backgrounds and make both bars transparent
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        job = Job()

        // add the headless fragment used to display toasts
        supportFragmentManager.beginTransaction().apply {
            add(ToastFragment(), "toastFragment")
            // commitAllowingStateLoss lets the add go through even if the activity state was
            // already saved.
            commitAllowingStateLoss()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Layouts without a toolbar id return null here and are skipped.
        findViewById<View>(R.id.toolbar)?.let { adjustToNavigationBar(it, 0f) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched on this scope; the GlobalScope work in setAdview is not
        // tied to this job.
        job.cancel()
    }

    protected fun setAdview() {

        // show the banner ad
        lifecycle.addObserver(AdmobActivityAction(this))

        // sync a no-ads purchase with the server once, if the player is logged in to Facebook
        GlobalScope.launch {
            // Mode 0 is MODE_PRIVATE.
            getSharedPreferences("GTS", 0).apply {
                val noAds = getBoolean("noads", false)
                val wasSyncedWithNoAds = getBoolean("was_synced_with_no_ads", false)

                // Returns at once unless the purchase exists and has not been synced yet.
                if (!noAds || wasSyncedWithNoAds) {
                    return@launch
                }

                val isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook(application)
                if (isLoggedInToFacebook) {
                    serverSynchronizationService.syncPlayerWithServer()
                    // Set only after a sync, so a logged-out player is checked again on a later
                    // call.
                    edit().putBoolean("was_synced_with_no_ads", true).apply()
                }
            }
        }
    }
}
