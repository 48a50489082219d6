/*
 * Once a profile has loaded, builds the players' scores view for the category on the UI thread and
 * swallows any exception the build throws.
 */
package guess.song.music.pop.quiz.fragments

import com.garbevik.facebook.support.core.FacebookUser

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.ServerSynchronizationService

class PlayersScoresProfileListener(
    private val fragment: CategoryProgressFragment,
    private val category: Category
): ServerSynchronizationService.OnProfileLoadedListener {

    override fun onProfileLoaded(profile: FacebookUser) {
        val activity = fragment.activity
        // With no activity, as when the fragment is detached, the callback does nothing.
        if (activity != null) {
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
