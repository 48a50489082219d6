/*
 * Serves quiz data from a JSON asset bundled with the app, queried through JsonPath backed by
 * Gson. init must run first, because it stores the context and sets the global JsonPath defaults.
 * The document is parsed lazily on first access. Each suspend reader then runs a path query on the
 * IO dispatcher and returns null if the document could not be loaded.
 */
package guess.song.music.pop.quiz.service

import android.annotation.SuppressLint
import android.content.Context

import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import com.jayway.jsonpath.TypeRef
import com.jayway.jsonpath.spi.json.GsonJsonProvider
import com.jayway.jsonpath.spi.json.JsonProvider
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider
import com.jayway.jsonpath.spi.mapper.MappingProvider

import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.model.Song

import java.util.EnumSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
object OfflineJsonDataService {

    /**
     * Lazy initialisation runs only once, so documentContext must not be read before init, or its
     * result is fixed without the context.
     */
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context

        Configuration.setDefaults(object : com.jayway.jsonpath.Configuration.Defaults {
            private val jsonProvider: JsonProvider = GsonJsonProvider()
            private val mappingProvider: MappingProvider = GsonMappingProvider()

            override fun jsonProvider(): JsonProvider = jsonProvider
            override fun mappingProvider(): MappingProvider = mappingProvider
            // With no options set, a path missing from the document makes read throw instead of
            // returning null.
            override fun options(): Set<Option?> = EnumSet.noneOf(Option::class.java)
        })
    }


    val documentContext: DocumentContext? by lazy {
        try {
            // The asset is parsed only on first access, and any failure is logged and kept as null
            // for later calls.
            val inputStream =  context?.assets?.open("firebaseDb.json")
            JsonPath.parse(inputStream)
        } catch (e: Exception) {
            e.message.logError(e)
            null
        }
    }

    suspend fun getAllCategories(): List<Category>? {
        return withContext(Dispatchers.IO) {
            documentContext
                ?.read<List<Category>>("ALL.categories", object : TypeRef<List<Category>>() {})
        }
    }

    suspend fun getCategoryGroups(): List<CategoryGroup>? {
        return withContext(Dispatchers.IO) {
            documentContext?.read<List<CategoryGroup>>("ALL.categoryGroups", object : TypeRef<List<CategoryGroup>>() {
            })
        }
    }

    suspend fun getSongsForCategoryAndLevel(categoryId: Int, level: Int): List<Song>? {
        return withContext(Dispatchers.IO) {
            // For example, categoryId 5 and level 2 read ALL.categorySongs.5.2, so the ids act as
            // object keys in the JSON.
            documentContext?.read<List<Song>>(
                "ALL.categorySongs.${categoryId}.$level",
                object : TypeRef<List<Song>>() {})
        }
    }
}
