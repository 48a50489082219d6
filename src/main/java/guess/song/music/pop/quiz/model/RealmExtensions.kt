package guess.song.music.pop.quiz.model

import io.realm.Realm

/**
 * Runs block with this Realm; an exception from it goes to onError, and finally runs on this Realm
 * in every case (e.g. { close() }).
 */
fun Realm.try1(block: (Realm) -> Unit, onError: (Exception) -> Unit, finally: Realm.() -> Unit) {
    try {
        block(this)
    } catch (e: Exception) {
        onError(e)
    } finally {
        finally()
    }
}
