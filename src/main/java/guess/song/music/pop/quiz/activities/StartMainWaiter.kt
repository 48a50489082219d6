package guess.song.music.pop.quiz.activities

import com.veldazo.mobile.tools.commonutils.ThreadUtils

/**
 * Polls from a background thread until the main activity is started on the UI thread, or until the
 * welcome activity is finishing. Every branch that starts it also returns.
 */
class StartMainWaiter internal constructor(private val checkInterval: Int, private val activity: WelcomeActivity, private val minSeconds: Int, private val maxSeconds: Int) : Runnable {

    override fun run() {
        while (true) {
            ThreadUtils.sleep(checkInterval)

            if (activity.isFinishing) {
                return
            }

            val currentTime = System.currentTimeMillis()

            // Integer division truncates, so 2,999 ms counts as 2 seconds.
            val secondsOfRunning = (currentTime - activity.startTime) / 1000L

            if (secondsOfRunning < minSeconds) {
                //app is loading but it is taking too little time to start. Continue to wait till until won't be [minSeconds] seconds or more.
                continue
            }

            // Strictly greater, so with maxSeconds 15 the forced start needs at least 16,000 ms.
            if ((currentTime - activity.startTime) / 1000L > maxSeconds) {
                //app is loading very long - show user what he is waiting for
                activity.runOnUiThread { if (!activity.isFinishing) activity.startMainActivity() }
                return
            } else if (activity.isReadyToStartMainActivity && activity.areAyncJobsReady) {
                //everything ready. Load main activity
                activity.runOnUiThread { if (!activity.isFinishing) activity.startMainActivity() }
                return
            }
            //just wait for all asyn jobs to be ready
        }
    }
}
