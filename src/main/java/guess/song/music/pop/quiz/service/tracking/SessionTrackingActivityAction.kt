package guess.song.music.pop.quiz.service.tracking

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tracks the sessions of one screen: a session runs from its start to its stop and is logged
 * with the screen's name and length.
 */
class SessionTrackingActivityAction(activity: Activity) : DefaultLifecycleObserver {

    private val screenName: String = activity.javaClass.simpleName
    private var sessionStart = 0L

    override fun onStart(owner: LifecycleOwner) {
        sessionStart = SystemClock.elapsedRealtime()
        Log.d("GTS", "session started: $screenName")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d("GTS", "session ended: $screenName, ${SystemClock.elapsedRealtime() - sessionStart} ms")
    }
}
