/*
 * Syncs the player with the server through the activity's service first, and only then posts an
 * event to refresh the coins view.
 */
package guess.song.music.pop.quiz.activities

import com.veldazo.mobile.tools.event.bus.EventBus
import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent

suspend fun syncPlayerAndUpdateCoins(activity:CategoriesActivity) {
    activity.apply {
        serverSynchronizationService.syncPlayerWithServer()
        EventBus.post(UpdateCoinsViewEvent(false))
    }
}
