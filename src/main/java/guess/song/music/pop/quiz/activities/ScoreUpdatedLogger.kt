/*
 * A listener that only writes the leaderboard's score-update result to the debug log under the GTS
 * tag.
 */
package guess.song.music.pop.quiz.activities

import android.util.Log
import com.veldazo.mobile.leaderboards.service.LeaderboardService

class ScoreUpdatedLogger : LeaderboardService.OnScoreUpdatedListener {
    override fun onScoreUpdated(updated: Boolean) {
        Log.d("GTS", "was score updated? $updated")
    }
}
