/*
 * Keeps friends-score sync timestamps in private shared preferences and passes player data to a
 * remote sync client from AzureSyncClientFactory. syncPlayerWithServer fetches the server copy by
 * facebookId, then either grants 50 coins to a player the server lacks or merges the server copy
 * into the local player, uploads the result, and marks coins synchronized if the upload succeeds.
 * Merging changes the passed player in place: it keeps the higher score and level in each
 * category, ORs the no-ads flag, and reconciles coins by version or, on a first sync, by combining
 * both balances.
 */
package guess.song.music.pop.quiz.service

import android.content.Context
import android.util.Log

import guess.song.music.pop.quiz.exceptions.RequestInTheFutureException
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CoinsVersioned
import guess.song.music.pop.quiz.model.Player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import cyrotro.song.music.pop.quiz.R

object PlayerService {
    private const val PLAYER_SERVICE_PREFS = "player_service_prefs"

    /**
     * Each category gets its own key with the id appended. The write runs on the IO dispatcher and
     * apply() commits it asynchronously.
     */
    suspend fun saveLastFriendsScoresSynchronizationTimeInCategory(context: Context, millis: Long, categoryId: Int) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PLAYER_SERVICE_PREFS, Context.MODE_PRIVATE)
            prefs.edit().putLong("last_friends_scores_sync_cat_$categoryId", millis).apply()
        }
    }

    /**
     * Returns 0 when no time was ever saved for this category. Unlike the save methods, it reads
     * on the caller's thread.
     */
    fun getLastFriendsScoresSynchronizationTimeInCategory(context: Context, categoryId: Int): Long {
        val prefs = context.getSharedPreferences(PLAYER_SERVICE_PREFS, Context.MODE_PRIVATE)
        return prefs.getLong("last_friends_scores_sync_cat_$categoryId", 0)
    }

    /**
     * Uses a single global key, separate from the per-category keys written above.
     */
    suspend fun saveLastFriendsScoresSynchronizationTime(context: Context, millis: Long) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PLAYER_SERVICE_PREFS, Context.MODE_PRIVATE)
            prefs.edit().putLong("last_friends_scores_sync", millis).apply()
        }
    }

    fun fetchPlayersScores(players: List<Player>, context: Context) {
        AzureSyncClientFactory.getAzureSyncClient(context).fetchPlayersScores(players)
    }

    /**
     * Runs on a new thread, so it never blocks the caller and failures never reach it. A
     * RequestInTheFutureException shows the sync-failed message that asks the user to check the
     * time. Any other exception is only logged.
     */
    fun sendPlayerCategoryLevelToServerAsync(context: Context, playerId: String, category: Int, level: Int) {
        Thread {
            try {
                sendPlayerCategoryLevelToServer(context, playerId, category, level)
            } catch (e: RequestInTheFutureException) {
                ErrorShowerService.showError(context, 60000, context.getString(R.string.sync_faild),
                        context.getString(R.string.sync_faild_check_time))
            } catch (e: Exception) {
                Log.w("GTS", "sending player category level to server failed", e)
            }
        }.start()
    }

    private fun sendPlayerCategoryLevelToServer(context: Context, playerId: String, category: Int, level: Int) {
        AzureSyncClientFactory.getAzureSyncClient(context).sendPlayerCategoryLevelToServer(playerId, category, level)
    }

    /**
     * The server lookup key is facebookId.toString(). If the merge throws, the failure is only
     * logged and the local player is still uploaded.
     */
    suspend fun syncPlayerWithServer(context: Context, player: Player, coinsService: CoinsService): Boolean {
        val serverPlayer = AzureSyncClientFactory.getAzureSyncClient(context).getPlayer(player.facebookId.toString())

        if (serverPlayer == null) {
            coinsService.addCoins(50)
            player.coinsVersioned.coins = coinsService.getCoins()
        } else {
            try {
                mergePlayers(context, player, serverPlayer)
            } catch (e: Exception) {
                Log.w("GTS", "\n\n\nWTF??\n\n\n")
                e.printStackTrace()
            }

        }
        Log.w("GTS", "sending player to server")
        val sent = AzureSyncClientFactory.getAzureSyncClient(context).sendPlayer(player)

        if (sent) {
            player.setWereCoinsSynchronizedWithServer(true)
        }

        return sent
    }

    suspend fun mergePlayers(context: Context, player:Player, playerFromDB: Player){

        val pointsInCategories = mergeScores(player, playerFromDB)
        val levelsInCategories = mergeLevels(player, playerFromDB)
        // If loading the categories fails, the list is empty, so the free-category count used in
        // the coin formula becomes 0.
        val allCategories: List<Category> = try {
            CategoryServiceNew.getAllCategories()
        } catch (e: Exception) {
            ArrayList()
        }
        val freeCategoriesNumber = allCategories.filter { it.price == 0 }.size

        // The merged category count is the size of the union of both players' scored categories.
        val coinsVersioned = mergeCoins(player, playerFromDB, pointsInCategories.size, freeCategoriesNumber)

        player.categoriesLevels = levelsInCategories
        player.pointsInCategories = pointsInCategories
        player.coinsVersioned = coinsVersioned
        player.isHasNoAds = player.isHasNoAds || playerFromDB.isHasNoAds
    }

    /**
     * Builds the union of both players' category keys. Each category gets the single level that
     * exists, or the larger of the two.
     */
    fun mergeLevels(player:Player, playerFromDB: Player): Map<Int, Int> {
        val categories = HashSet<Int>()
        categories.addAll(player.categoriesLevels.keys)
        categories.addAll(playerFromDB.categoriesLevels.keys)
        val levelsInCategories = HashMap<Int, Int>(categories.size)
        for (category in categories) {
            val level1 = player.categoriesLevels[category]
            val level2 = playerFromDB.categoriesLevels[category]
            if (level1 == null && level2 != null) {
                levelsInCategories[category] = level2
            } else if (level2 == null && level1 != null) {
                levelsInCategories[category] = level1
            } else if (level1 != null && level2 != null) {
                levelsInCategories[category] = Math.max(level1, level2)
            }
        }
        return levelsInCategories
    }

    /**
     * Once coins were synchronized, versions decide: the higher version wins, and on equal
     * versions the larger balance wins. In either case an existing CoinsVersioned object is
     * returned unchanged.
     */
    private fun mergeCoins(player: Player, _playerFromDB: Player, mergedCategoriesNumber: Int, freeCategoriesNumber: Int): CoinsVersioned {
        val categoriesNumber = player.pointsInCategories.size
        val serverPlayerCategoriesNumber = _playerFromDB.pointsInCategories.size
        var chosenCoinsVersioned = player.coinsVersioned
        val playerFromDBCoinsVersioned = _playerFromDB.coinsVersioned

        val newCoinsVersioned = CoinsVersioned()

        if (player.wereCoinsSynchronizedWithServer()) {
            if (chosenCoinsVersioned.version > playerFromDBCoinsVersioned.version) {
                return chosenCoinsVersioned
            } else if (chosenCoinsVersioned.version < playerFromDBCoinsVersioned.version) {
                chosenCoinsVersioned = playerFromDBCoinsVersioned
            } else {
                if (chosenCoinsVersioned.coins >= playerFromDBCoinsVersioned.coins) {
                    return chosenCoinsVersioned
                } else {
                    chosenCoinsVersioned = playerFromDBCoinsVersioned
                }
            }
        } else {

            // Both balances with the non-free categories of each player added back, less the non-free
            // categories of the merged player, keeping a single base of 200 coins
            val coins = chosenCoinsVersioned.coins - 200 +
                    (categoriesNumber - freeCategoriesNumber) * 249 +
                    (playerFromDBCoinsVersioned.coins - 200 +
                            (serverPlayerCategoriesNumber - freeCategoriesNumber) * 249) -
                    (mergedCategoriesNumber - freeCategoriesNumber) * 249 +
                    200


            // A negative result is clamped to 0. The version is set above both inputs so it wins
            // later version comparisons.
            newCoinsVersioned.coins = if (coins < 0) 0 else coins
            newCoinsVersioned.version = Math.max(chosenCoinsVersioned.version, playerFromDBCoinsVersioned.version) + 1.toLong()

            // The flag is set here, so every later merge takes the version-comparison branch.
            player.setWereCoinsSynchronizedWithServer(true)
            chosenCoinsVersioned = newCoinsVersioned
        }

        return chosenCoinsVersioned
    }

    /**
     * Works like mergeLevels: the union of keys, keeping the only score present or the maximum of
     * the two.
     */
    fun mergeScores(player: Player, playerFromDB: Player): Map<Int, Int> {
        val categories = HashSet<Int>()
        categories.addAll(player.pointsInCategories.keys)
        categories.addAll(playerFromDB.pointsInCategories.keys)
        val categoriesScores = HashMap<Int, Int>(categories.size)
        for (category in categories) {
            val score1 = player.pointsInCategories[category]
            val score2 = playerFromDB.pointsInCategories[category]
            if (score1 == null && score2 != null) {
                categoriesScores[category] = score2
            } else if (score2 == null && score1 != null) {
                categoriesScores[category] = score1
            } else if (score1 != null && score2 != null) {
                categoriesScores[category] = Math.max(score1, score2)
            }
        }
        return categoriesScores
    }
}
