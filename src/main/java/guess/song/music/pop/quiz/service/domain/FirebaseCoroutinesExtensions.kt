/*
 * Turns a one-shot Firebase read into a suspending call: the listener resumes the coroutine with
 * the snapshot, or with the database error converted to an exception, which the caller then sees
 * thrown.
 */
package guess.song.music.pop.quiz.service.domain

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

suspend fun DatabaseReference.getValue(): DataSnapshot {
    return GlobalScope.async(Dispatchers.IO) {
        // A single-value listener fires once, so the continuation is resumed only once.
        suspendCoroutine<DataSnapshot> { continuation ->
            addListenerForSingleValueEvent(
                FValueEventListener({ data -> continuation.resume(data) },
                    { error -> continuation.resumeWithException(error.toException()) })
            ) }
    }.await()
}
