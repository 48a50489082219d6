package guess.song.music.pop.quiz.activities

import android.widget.Toast
import com.veldazo.mobile.tools.event.bus.EventBus
import cyrotro.song.music.pop.quiz.R
import guess.song.music.pop.quiz.events.FacebookSynchronizationFinishedEvent
import guess.song.music.pop.quiz.events.PlayerScoreAndAvatarChanged
import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent
import guess.song.music.pop.quiz.service.ServerSynchronizationService

/**
 * Follows the server sync that a Facebook login on the result screen starts: confirms the login
 * to the player, then lets the open screens refresh avatar, coins and friends' scores.
 */
class OnSuccessCallback(private val sessionCallback: ResultActivity.FacebookSessionCallback) :
    ServerSynchronizationService.ServerSynchronizationListener {

    override fun onSynchronizationStart() {
        val context = sessionCallback.context ?: return
        sessionCallback.handler.post {
            Toast.makeText(context, R.string.facebook_logged_in_toast_text, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPlayerSynchronizationFinished() {
        EventBus.post(PlayerScoreAndAvatarChanged())
        EventBus.post(UpdateCoinsViewEvent(false))
    }

    override fun onFacebookFriendsSynchronizationFinished() {
        EventBus.post(FacebookSynchronizationFinishedEvent())
    }
}
