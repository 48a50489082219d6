/*
 * Loads quiz data for one country from the Firebase Realtime Database: categories, category groups
 * and the songs of one category level. Each call runs on the IO dispatcher, marks its path
 * keepSynced, then reads it and converts the result to a typed list.
 */
package guess.song.music.pop.quiz.service

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.model.Song
import guess.song.music.pop.quiz.service.domain.getValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FirebaseService {
    suspend fun getAllCategories(country: String?): List<Category> = withContext(Dispatchers.IO) {
        val db = FirebaseDatabase.getInstance()
        // keepSynced(true) keeps this path's local copy current on the client; a null country
        // makes the path start with "null".
        db.getReference("$country/categories").keepSynced(true)
        // The anonymous GenericTypeIndicator subclass keeps the List element type at runtime,
        // which erasure would otherwise lose.
        return@withContext db.getReference("$country/categories")
            .getValue()
            .getValue(object : GenericTypeIndicator<List<Category>>() {})
    }

    suspend fun getCategoryGroups(country: String?): List<CategoryGroup> = withContext(Dispatchers.IO) {
        val db = FirebaseDatabase.getInstance()
        db.getReference("$country/categoryGroups").keepSynced(true)
        return@withContext db.getReference("$country/categoryGroups")
            .getValue()
            .getValue(object : GenericTypeIndicator<List<CategoryGroup>>() {})
    }

    suspend fun getSongsForCategoryAndLevel(country: String?, categoryId: Int, level: Int): List<Song> =
        withContext(Dispatchers.IO) {
            val db = FirebaseDatabase.getInstance()
            // Songs are keyed by category and level; for example, categoryId 3 and level 2 read
            // country/categorySongs/3/2.
            db.getReference("$country/categorySongs/$categoryId/$level").keepSynced(true)
            return@withContext db.getReference("$country/categorySongs/$categoryId/$level")
                .getValue()
                .getValue(object : GenericTypeIndicator<List<Song>>() {})
        }
}
