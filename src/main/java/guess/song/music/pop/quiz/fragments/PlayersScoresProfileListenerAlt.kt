/*
 * Builds the category's players' scores view from a loaded profile on the UI thread, the same way
 * as PlayersScoresProfileListener; exceptions from the build are dropped.
 */
package guess.song.music.pop.quiz.fragments

import com.garbevik.facebook.support.core.FacebookUser

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.ServerSynchronizationService

class PlayersScoresProfileListenerAlt(
    private val fragment: CategoryProgressFragment,
    private val category: Category
): ServerSynchronizationService.OnProfileLoadedListener {

    override fun onProfileLoaded(profile: FacebookUser) {
        val activity = fragment.activity
        if (activity != null) {
            // The build is posted to the activity's UI thread instead of running directly in the
            // callback.
            activity.runOnUiThread {
                try {
                    fragment.createPlayersScoresView(category.id, profile)
                } catch (e: Exception) {
                    // errors while building the scores view are ignored
                }
            }
        }
    }

}
