/*
 * Replays the zoom animation on the invite button every five seconds until the calling coroutine's
 * scope is cancelled.
 */
package guess.song.music.pop.quiz.fragments

import android.os.Handler
import android.view.View
import android.view.animation.Animation

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runInviteButtonZoom(
    handler: Handler,
    inviteButton: View,
    zoomAnim: Animation?
) {

    while (isActive) {
        // Posted through the handler, so the animation starts on the handler's thread.
        handler.post { inviteButton.startAnimation(zoomAnim) }

        // wait before repeat
        delay(TimeUnit.SECONDS.toMillis(5))
    }

}
