/*
 * Builds a playable Round for a category and the current player's level in that category. It picks
 * a power-up config, loads every song up to that level, and copies stored play counts and answer
 * correctness from Realm onto those songs. It then fills the songs with answers and attaches a
 * song draw service that starts preparing the next songs. For the last-years category on the
 * player's very first play, a fixed set of song ids is used with a simple draw service. A "first
 * play" answer is kept in this object for the process and stored as a flag in shared preferences.
 */
package guess.song.music.pop.quiz.model

import android.content.Context
import android.util.Log
import com.veldazo.mobile.tools.crash.BugsService
import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.SongPlayCount
import guess.song.music.pop.quiz.exceptions.NoSongForRoundException
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory
import guess.song.music.pop.quiz.media.PlayerTaskFactory
import guess.song.music.pop.quiz.service.CategoryService
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.songdraw.RandomSongDrawServiceImpl
import guess.song.music.pop.quiz.service.songdraw.SimpleSongDrawService
import guess.song.music.pop.quiz.service.songdraw.SongDrawService
import io.realm.Realm
import kotlin.concurrent.thread

object RoundFactory {

    /**
     * Number of songs in a multiplayer round
     */
    val SONGS_IN_MULTIPLAYER_ROUND = 10

    /**
     * Only this category id can take the fixed first-play song list.
     */
    private const val CATEGORY_LAST_YEARS_ID = 1

    /**
     * Song ids used for the first play of the last years category
     */
    private val FIRST_PLAY_OF_LAST_YEARS_CATEGORIES_SONG_IDS = listOf(
            244, 798, 799, 800, 801, 802, 803, 806, 807, 840)

    /**
     * Null until the first check; once set, it stays false or is switched to false after the fixed
     * list has been used once, so at most one round per process gets that list.
     */
    private var isFirstPlayOfLastYears: Boolean? = null


    /**
     * Throws NoSongForRoundException when the category yields no songs up to the player's level.
     */
    @Throws(NoSongForRoundException::class)
    suspend fun createSingleRound(category: Category, context: Context): Round {
        return createRound(category, context.applicationContext, RoundType.SINGLEPLAYER)
    }

    @Throws(NoSongForRoundException::class)
    suspend fun createMultiplayerRound(category: Category, context: Context): Round {
        return createRound(category, context.applicationContext, RoundType.MULTIPLAYER)
    }

    private suspend fun createRound(category: Category, context: Context, type: RoundType): Round {
        val round = Round(category)

        // A failed level lookup is logged and the round is built at level 1 instead of failing.
        val categoryLevel = try {
            CategoryService.getCategoryLevel(context, category.id)
        } catch (e: Exception) {
            Log.e("gts", e.message, e)
            1
        }


        // Special categories read their power-up config from a separate provider keyed by the same
        // level.
        val config = if (category.isSpecial)
            EnumLevelConfigProviderForSpecialCategory.getPowerupsForLevel(categoryLevel)
        else EnumLevelConfigProvider.getPowerupsForLevel(categoryLevel)
        round.gameLevelConfig = config

        category.maxLoadedLevel = category.maxLevel

        // Sets a shared global value each time a round is built, not a per-round setting.
        Config.noOfSongsToDownloadAhead = 2

        BugsService.log("Will requestion for songs in category: " + category.name + ", level: " + categoryLevel)
        val allSongsInCategory = CategoryServiceNew.getAllSongsInCategoryUpToLevel(context,
                category.id, categoryLevel)
        if (allSongsInCategory.isEmpty()) {
            BugsService.log("Empty songs from getAllSongsInCategoryUpToLevel, category.name = " + category.name)
        }
        // A new list holding the same Song objects, so the play counts copied below also show up
        // through this list.
        val songs = allSongsInCategory.toMutableList()

        // Stored stats are matched by song id widened to Long, and songs without a record keep
        // their current values; a Realm error is logged and the round goes on without stats.
        val realm = Realm.getInstance(RealmDatabase.getConfig())
        realm?.try1({
            it.executeTransaction {
                val songPlayCountSet = realm.where(SongPlayCount::class.java).equalTo("categoryId", category.id).findAll()
                val songPlayCountMap = songPlayCountSet.map { it.songId to it }.toMap()
                for ((k, v) in songPlayCountMap) {

                }
                allSongsInCategory.forEach {
                    val songPlayCount = songPlayCountMap[it.id.toLong()] ?: return@forEach
                    it.playCount = songPlayCount.playCount
                    it.answersCorrectness = songPlayCount.correcness

                }
            }
        }, {

            Log.e("GTS", it.message, it)

        }, { close() })

        if (songs == null || songs.isEmpty()) {
            BugsService.log("allSongsInCategory empty. : ${category.name} [${category.id}]")
            throw NoSongForRoundException("${category.name} [${category.id}]")
        }

        AnswersGenerator.fillSongsWithAnswers(songs, songs)

        // Singleplayer length comes from the level config, while multiplayer is always
        // SONGS_IN_MULTIPLAYER_ROUND.
        val noOfSongsInRound = if (type == RoundType.SINGLEPLAYER)
            config.getNoOfSongsInRound()
        else SONGS_IN_MULTIPLAYER_ROUND
        round.songsInRound = noOfSongsInRound


        val songDrawService = if (isFirstPlayOfLastYearsCategory(category, context)) {
            // This local list shadows the outer songs inside this branch only.
            val songs = getSongsForFirstGameInLastYearsCategory(songs)
            isFirstPlayOfLastYears = false
            SimpleSongDrawService(songs, PlayerTaskFactory(context))
        } else RandomSongDrawServiceImpl(songs, noOfSongsInRound, type, PlayerTaskFactory(context))

        round.setSongDrawService(songDrawService)
        songDrawService.prepareNextSongs()

        return round
    }

    /**
     * For the first play use the preselected songs, if there are enough of them
     */
    private fun getSongsForFirstGameInLastYearsCategory(songs: MutableList<Song>): MutableList<Song> {
        val result = mutableListOf<Song>()
        songs.forEach {
            if (FIRST_PLAY_OF_LAST_YEARS_CATEGORIES_SONG_IDS.contains(it.id)) {
                result.add(it)
            }
        }
        // With fewer than ten preselected songs present, for example 7, the whole category list is
        // returned instead.
        return if (result.size < SONGS_IN_MULTIPLAYER_ROUND) songs else result
    }

    private fun isFirstPlayOfLastYearsCategory(category: Category, context: Context): Boolean {
        if (category.id == CATEGORY_LAST_YEARS_ID) {
            if (isFirstPlayOfLastYears == null) {
                // When not yet played, the flag is written at once, so later app starts read it as
                // already played.
                isFirstPlayOfLastYears = !hasPlayedLastYearsAlready(context)
                if (isFirstPlayOfLastYears == true) {
                    markLastYearsAsPlayed(context)
                }
            }
            return isFirstPlayOfLastYears ?: false
        }
        return false
    }

    private fun hasPlayedLastYearsAlready(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
        val hasPlayed = sharedPreferences.getBoolean("last_years_played", false)
        return hasPlayed
    }

    private fun markLastYearsAsPlayed(context: Context) {
        val sharedPreferences = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
        // Commits off the caller's thread; the in-memory flag already covers the rest of this
        // process.
        thread {
            sharedPreferences.edit().putBoolean("last_years_played", true).commit()
        }
    }
}
