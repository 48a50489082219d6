/*
 * Lets a Kotlin lambda be passed where RxJava's Action1 callback is expected.
 */
package guess.song.music.pop.quiz.activities

import rx.functions.Action1

internal class Action1Adapter<T>(private val function: (T) -> Unit) : Action1<T> {
    override fun call(value: T) {
        function(value)
    }

}
