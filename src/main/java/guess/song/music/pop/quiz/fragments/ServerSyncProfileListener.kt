/*
 * When a profile loads, sends the player's level in this category to the server asynchronously,
 * with the profile id as the player id.
 */
package guess.song.music.pop.quiz.fragments

import android.content.Context

import com.garbevik.facebook.support.core.FacebookUser

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.PlayerService
import guess.song.music.pop.quiz.service.ServerSynchronizationService

class ServerSyncProfileListener(
    private val context: Context,
    private val category: Category,
    private val categoryLevel: Int
): ServerSynchronizationService.OnProfileLoadedListener {

    override fun onProfileLoaded(profile: FacebookUser) {
        val playerId = profile.id
        // Skips the send when the id is empty or null, so no request goes out without a player id.
        if ("" != playerId && playerId != null) {
            PlayerService.sendPlayerCategoryLevelToServerAsync(
                context, playerId, category.id, categoryLevel
            )
        }
    }

}
