/*
 * Loads unlocked category ids from Realm on the IO dispatcher and returns an empty list whenever
 * opening or querying the store throws.
 */
package guess.song.music.pop.quiz.db.realm

import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId

import io.realm.Realm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UnlockedCategoriesDAO {

    suspend fun getUnlockedCategories(): List<Int> {
        return withContext(Dispatchers.IO) {
            val realm = try { Realm.getInstance(RealmDatabase.config) } catch (e: Exception) { return@withContext emptyList() }
            try {
                val unlockedCategoriesRealm = realm.where(UnlockedCateogryId::class.java).findAll()
                // Ids are copied out before the finally block closes the instance, because Realm
                // results cannot be read after close.
                unlockedCategoriesRealm.map { it.id }
            } catch (e: Exception) {
                emptyList()
            } finally {
                realm.close()
            }
        }
    }
}
