/*
 * Loads quiz categories and category groups from FirebaseServiceCache for a country prefix derived
 * from the default locale, and buckets the categories into their groups plus an added "All" group.
 * getAllCategories runs on the IO dispatcher and locks paid categories that UnlockedCategoriesDAO
 * does not list. getAllCategoriesGroupedByCategoryGroup zips those categories with the groups into
 * an ordered map. The filtering method blocks on that map, clears locks for a caller-supplied id
 * list, then removes hidden categories and empty groups. Songs are fetched per level and
 * concatenated.
 */
package guess.song.music.pop.quiz.service

import android.content.Context

import guess.song.music.pop.quiz.FirebaseServiceCache
import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.model.Song

import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rx.Observable
import rx.functions.Func2
import rx.schedulers.Schedulers

object CategoryServiceNew {

    private val categoryGourpAllName = "All"
    private val categoryGourpAllID = -1

    /**
     * Groups are ordered by ascending position, and groups with equal positions are ordered by
     * name.
     */
    val categoriesGroupsComparator: Comparator<CategoryGroup>
        get() = kotlin.Comparator<CategoryGroup> { categoryGroup1, categoryGroup2 ->
            when {
                categoryGroup1.position > categoryGroup2.position -> 1
                categoryGroup1.position < categoryGroup2.position -> -1
                else -> categoryGroup1.name.compareTo(categoryGroup2.name)
            }
        }

    suspend fun getAllCategories(): List<Category> {
        val dispatcher = Dispatchers.IO
        return withContext(dispatcher) {
            val unLockedCategories = UnlockedCategoriesDAO.getUnlockedCategories()
            val categories = FirebaseServiceCache.getAllCategories(countryPrefix)
            categories.forEach { category ->
                when {
                    // A price of zero or less counts as free and stays unchanged, as does an
                    // unlocked id. For example, a category priced 2 that is not in the unlocked
                    // list gets isLocked = true.
                    category.price <= 0 -> {
                    }
                    unLockedCategories.contains(category.id) -> {
                    }
                    else -> {
                        category.isLocked = true
                    }
                }
            }
            categories
        }
    }

    suspend fun getAllCategoriesGroupsObservable(): Observable<List<CategoryGroup>> {
        val groups = FirebaseServiceCache.getCategoryGroups(countryPrefix)
        return Observable.just(groups)
    }

    suspend fun getAllCategoriesGroupedByCategoryGroupCheckUnlockAndFilterClosedAndNotAvailableIn30Days(
        unLockedCategories: List<Int>
    ): Map<CategoryGroup, List<Category>> {
        // toBlocking().single() blocks the calling coroutine's thread until the zipped map is
        // emitted.
        val categoriesGroupMap = getAllCategoriesGroupedByCategoryGroup().toBlocking().single()
        val currentTime = Date().time
        categoriesGroupMap.values.flatten().forEach {
            val categoryIsOnUnlockedList = unLockedCategories.contains(it.id)
            if (categoryIsOnUnlockedList) {
                it.isLocked = false
            }
        }
        val result: MutableMap<CategoryGroup, List<Category>> = mutableMapOf()
        categoriesGroupMap.forEach { entry ->
            val newList = entry.value as MutableList
            newList.removeAll {
                // Unlocked categories are kept. A locked category with no closeDate counts as
                // never closed, and it is removed only if publishDate is over 30 days ahead:
                // now+31 days is removed, while now+10 days is kept. A locked category past its
                // closeDate is removed.
                when {
                    !it.isLocked -> false
                    currentTime <= (it.closeDate ?: Long.MAX_VALUE) -> (it.publishDate ?: 0L) - currentTime > TimeUnit.DAYS.toMillis(30)
                    else -> true
                }
            }
            newList.removeAll {
                // Category 35 is removed once its closeDate has passed, even if it is unlocked.
                it.id == 35 && currentTime > (it.closeDate ?: Long.MAX_VALUE)
            }
            if (entry.value.size > 0)
                result[entry.key] = entry.value
        }
        return result
    }

    suspend fun getAllCategoriesGroupedByCategoryGroup(): Observable<Map<CategoryGroup, List<Category>>> {
        val categories = getAllCategories()
        val categoryGroupsObservable = CategoryServiceNew.getAllCategoriesGroupsObservable()
        // Each side emits one list, so the zip emits exactly one map, subscribed on the
        // computation scheduler.
        return categoryGroupsObservable.zipWith(Observable.just(categories), Func2<List<CategoryGroup>, List<Category>, Map<CategoryGroup, List<Category>>> { groups, categories ->
            val categoriesMap: MutableMap<CategoryGroup, MutableList<Category>> = LinkedHashMap()
            val allGroup = CategoryGroup(categoryGourpAllID, categoryGourpAllName, -1)
            (listOf(allGroup) + groups).sortedWith(categoriesGroupsComparator).associateTo(categoriesMap) { it to mutableListOf<Category>() }
            categories.forEach { category: Category ->
                category.categoryGroups.forEach {
                    // If a group id matches no key, the lookup uses a null key, gets null, and
                    // skips the add. Every category is also added to "All".
                    categoriesMap[findGroupById(categoriesMap, it)]?.add(category)
                }
                categoriesMap[allGroup]?.add(category)
            }
            categoriesMap
        }).subscribeOn(Schedulers.computation())
    }

    /**
     * The keys are scanned linearly, and the first group with a matching id is returned.
     */
    private fun findGroupById(categoriesMap: Map<CategoryGroup, List<Category>>, id: Int): CategoryGroup? {
        return categoriesMap.keys.find { group ->
            group.id == id
        }
    }

    fun reloadCategories() {
        // Fire-and-forget: the result is discarded, and the call only re-runs the fetch and lock
        // marking.
        GlobalScope.launch(Dispatchers.IO) {
            getAllCategories()
        }
    }

    /**
     * async followed at once by await suspends the caller until the fetch finishes, and the
     * Context is not used.
     */
    suspend fun getAllSongsInCategory(categoryId: Int, c: Context, level: Int): List<Song> = GlobalScope.async(Dispatchers.IO) {
        FirebaseServiceCache.getSongsForCategoryAndLevel(countryPrefix, categoryId, level)
    }.await()

    suspend fun getAllSongsInCategoryUpToLevel(c: Context, categoryId: Int, maxLevelsInCategory: Int): List<Song> {
        var levelsNo = maxLevelsInCategory

        val deferredArray: Array<List<Song>?> = arrayOfNulls(levelsNo)
        // Levels are fetched one after another, starting at 1. For example, with
        // maxLevelsInCategory = 3, the songs come out in order level 1, then 2, then 3. A value of
        // 0 yields an empty list.
        for (i in 0 until levelsNo) {
            deferredArray[i] = getAllSongsInCategory(categoryId, c, i + 1)
        }
        val songs: MutableList<Song> = ArrayList<Song>()
        deferredArray.forEach {
            songs.addAll(it!!)
        }
        return songs
    }

    fun getCategoryNameById(context: Context, id: Int): String {
        // Searches an empty list, so the name is always empty
        emptyList<Category>().firstOrNull { it.id == id }
        return ""
    }

    fun getMaxLevelsInCategory(category: Category): Int {
        if (category.isSpecial)
            return EnumLevelConfigProviderForSpecialCategory.getLevelsNo()
        return EnumLevelConfigProvider.getLevelsNo()
    }

    /**
     * Unlike the overload above, this returns fixed counts instead of asking the level config
     * providers.
     */
    fun getMaxLevelsInCategory(isSpecialCategory: Boolean): Int {
        if (isSpecialCategory)
            return 3
        return 5
    }
    val countryPrefix: String
        get() {
            // This is recomputed on each access. "IT" and "TH" pass through, and any other
            // country, such as "DE", maps to "ALL".
            return when (Locale.getDefault().country) {
                "IT" -> "IT"
                "TH" -> "TH"
                else -> "ALL"
            }
        }
}
