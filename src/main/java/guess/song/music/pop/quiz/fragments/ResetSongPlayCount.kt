/*
 * Loads every song of the category at its current level, shuffles them and marks about half as
 * played once and the rest as unplayed. It then writes them to Realm as SongPlayCount rows in one
 * transaction. A failure in the write is printed, and the Realm is closed either way. Any other
 * error is logged as a warning.
 */
package guess.song.music.pop.quiz.fragments

import android.util.Log

import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.SongPlayCount
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryServiceNew

import io.realm.Realm

import java.util.Collections

suspend fun resetSongPlayCount(
    category: Category,
    fragment: CategoryProgressFragment
) {

    try {
        val songs = CategoryServiceNew.getAllSongsInCategory(
            category.id, fragment.activity!!.applicationContext, category.level
        )

        // randomize
        Collections.shuffle(songs)

        // set play counts
        for (i in songs.indices) {
            val song = songs[i]
            // Even shuffled positions get 0 and odd ones get 1, so with 5 songs three end at 0 and
            // two at 1.
            song.playCount = if (i % 2 == 0) 0 else 1
        }

        // save
        val realm = Realm.getInstance(RealmDatabase.getConfig())
        try {
            realm.executeTransaction {
                for (song in songs) {
                    it.copyToRealmOrUpdate(SongPlayCount(song.id, category.id, song.playCount, song.answersCorrectness))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm.close()
        }

        Log.i("GTS", "song play count reset done")

    } catch (e: Exception) {
        Log.w("GTS", "error resetting song count " + e.message)
    }

}
