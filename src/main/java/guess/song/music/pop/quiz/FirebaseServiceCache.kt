/*
 * Serves quiz categories, category groups and songs per country, trying FirebaseService first
 * under a four-second timeout and falling back to OfflineJsonDataService on any exception.
 * Category and group lists are kept per country in two time-expiring maps shared by all callers,
 * so repeated lookups within the window skip the fetch. Songs are fetched fresh on every call. The
 * object registers with EventBus when it is first touched, and an unlock event empties both maps
 * so the next lookup fetches again.
 */
package guess.song.music.pop.quiz

import com.veldazo.mobile.tools.event.bus.EventBus
import com.squareup.otto.Subscribe
import guess.song.music.pop.quiz.game.event.CategoryUnlockedEvent
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.model.Song
import guess.song.music.pop.quiz.service.FirebaseService
import guess.song.music.pop.quiz.service.OfflineJsonDataService
import guess.song.music.pop.quiz.service.logError
import kotlinx.coroutines.withTimeout
import org.apache.commons.collections4.map.PassiveExpiringMap
import java.util.concurrent.TimeUnit

object FirebaseServiceCache {

    // Entries expire 10 minutes after being put; both are cleared when a category is unlocked
    val allCategoriesCache = PassiveExpiringMap<String, List<Category>?>(10, TimeUnit.MINUTES)
    val allCategoriesGroupsCache = PassiveExpiringMap<String, List<CategoryGroup>?>(10, TimeUnit.MINUTES)

    /**
     * Runs on first access to the object, so unlock events reach it only after some member has
     * been used.
     */
    init {
        EventBus.register(this)
    }

    suspend fun getAllCategories(country: String): List<Category> {
        // The map returns null for both expired and absent keys, so a stored null from a failed
        // fallback also counts as a miss and triggers a new fetch.
        allCategoriesCache[country]?.apply { return this }
        return (getCategoriesFromFirebaseOrFile(country)).also {
            allCategoriesCache.put(country, it)
        } ?: listOf()
    }

    // Falls back to the bundled offline data if firebase fails or takes longer than 4 seconds
    private suspend fun getCategoriesFromFirebaseOrFile(country: String): List<Category>? {
        return try {
            // withTimeout throws TimeoutCancellationException, which is an Exception subclass, so
            // a slow call lands in the catch block like any other failure.
            withTimeout(TimeUnit.SECONDS.toMillis(4)) {
                FirebaseService.getAllCategories(country)
            }
        } catch (e: Exception) {
            logError("Getting categories from firebase failed: ${e.message}. Will Return categories from file", e)
            OfflineJsonDataService.getAllCategories()
        }
    }

    suspend fun getCategoryGroups(country: String): List<CategoryGroup> {
        allCategoriesGroupsCache[country]?.apply { return this }
        return (getCategoryGroupsFromFirebaseOrFile(country)).also {
            allCategoriesGroupsCache.put(country, it)
        }
    }

    private suspend fun getCategoryGroupsFromFirebaseOrFile(country: String): List<CategoryGroup> {
        return try {
            withTimeout(TimeUnit.SECONDS.toMillis(4)) {
                FirebaseService.getCategoryGroups(country)
            }
        } catch (e: Exception) {
            logError("Getting category groups from firebase failed: ${e.message}. Will return category groups from file", e)
            // A null from the offline source becomes an empty list, which keeps getCategoryGroups
            // non-null; that empty list is then cached like real data.
            OfflineJsonDataService.getCategoryGroups() ?: emptyList()
        }
    }

    suspend fun getSongsForCategoryAndLevel(
        country: String,
        categoryId: Int,
        level: Int
    ): List<Song> {
        val key = SongsForCategoryKey(country, categoryId, level)

        // Songs bypass both maps and go to Firebase or the file on every call; a null result
        // becomes an empty list.
        return getSongsForCategoryAndLevelFromFirebaseOrFile(country, categoryId, level) ?: listOf()
    }

    private suspend fun getSongsForCategoryAndLevelFromFirebaseOrFile(country: String, categoryId: Int, level: Int): List<Song>? {
        return try {
            withTimeout(TimeUnit.SECONDS.toMillis(4)) {
                FirebaseService.getSongsForCategoryAndLevel(country, categoryId, level)
            }
        } catch (e: Exception) {
            logError("Getting songs (categoryId: $categoryId, level: $level) from firebase failed: ${e.message}. Will return song from file", e)
            OfflineJsonDataService.getSongsForCategoryAndLevel(categoryId, level)
        }
    }

    @Subscribe
    fun onCategoryUnlockedEvent(categoryUnlockedEvent: CategoryUnlockedEvent) {
        // Clearing both maps makes the next lookup for any country fetch again instead of serving
        // lists cached before the unlock.
        allCategoriesCache.clear()
        allCategoriesGroupsCache.clear()
    }

    data class SongsForCategoryKey(private val country: String, private val categoryId: Int, private val level: Int)
}
