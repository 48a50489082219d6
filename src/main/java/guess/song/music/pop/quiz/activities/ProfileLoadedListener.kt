/*
 * When the profile loads, its id is stored as the activity's facebookId, which the unlock flow
 * checks before syncing with the server.
 */
package guess.song.music.pop.quiz.activities

import com.garbevik.facebook.support.core.FacebookUser
import guess.song.music.pop.quiz.service.ServerSynchronizationService

class ProfileLoadedListener(val activity: CategoriesActivity) : ServerSynchronizationService.OnProfileLoadedListener {
    override fun onProfileLoaded(profile: FacebookUser) {
        activity.facebookId = profile.id
    }
}
