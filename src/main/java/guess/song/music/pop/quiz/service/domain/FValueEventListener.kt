/*
 * Adapts Firebase's ValueEventListener callbacks to two lambdas passed at construction: snapshots
 * go to the first and cancellation errors to the second, so callers need no subclass.
 */
package guess.song.music.pop.quiz.service.domain

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FValueEventListener(private val onDataChange: (data: DataSnapshot) -> Unit, private val onError: (error: DatabaseError) -> Unit): ValueEventListener {
    override fun onDataChange(data: DataSnapshot) {
        onDataChange.invoke(data)
    }

    override fun onCancelled(error: DatabaseError) {
        onError(error)
    }

}
