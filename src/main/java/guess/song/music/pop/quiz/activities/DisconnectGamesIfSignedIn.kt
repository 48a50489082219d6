/*
 * Disconnects the games client through the AchievementManager singleton, but only when
 * GPlusSupportUtils reports a sign-in for the context.
 */
package guess.song.music.pop.quiz.activities

import android.content.Context
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import guess.song.music.pop.quiz.achivement.AchievementManager

suspend fun disconnectGamesIfSignedIn(context:Context){
    if (GPlusSupportUtils.hasSignedInToGPlus(context)) {
        AchievementManager.getInstance(context).disconnectGamesClient()
    }
}
