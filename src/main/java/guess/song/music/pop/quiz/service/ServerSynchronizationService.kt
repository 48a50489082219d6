/*
 * Keeps the local player, coins and Facebook friends in step with a remote server.
 * syncPlayerInfoAndFriendsAsync runs syncPlayerInfoAndFriends on an IO coroutine, which uses the
 * isSynchronizing flag to refuse overlapping runs. It then calls syncPlayerWithServer and
 * syncFacebookFriends only when their saved last-sync times are over ten minutes old (friends also
 * when the force flag is set), reporting each stage to the listener. syncPlayerWithServer sends
 * local scores, levels and coins and writes the returned player back into coins, Realm unlocks,
 * levels and monthly leaderboard scores, while synchronizeCoins reconciles coins alone by version
 * number.
 */
package guess.song.music.pop.quiz.service

import android.content.Context
import android.util.Log

import com.veldazo.gcm.client.receiver.FCMUtils
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.tools.score.ScoreService
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.core.FacebookUser
import com.facebook.AccessToken

import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.db.realm.RealmDatabase
import guess.song.music.pop.quiz.db.realm.objects.UnlockedCateogryId
import guess.song.music.pop.quiz.exceptions.RequestInTheFutureException
import guess.song.music.pop.quiz.fragments.CategoryProgressFragment
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider
import guess.song.music.pop.quiz.model.CoinsVersioned
import guess.song.music.pop.quiz.model.Player

import io.realm.Realm

import java.util.Calendar
import java.util.Date

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import cyrotro.song.music.pop.quiz.R

class ServerSynchronizationService(
    val coinsService: CoinsService,
    val context: Context,
    val scoreService: ScoreService,
    val leaderboardService: LeaderboardService
) {

    /**
     * Filled by getFacebookProfile from saved storage or a background fetch and never cleared
     * here, so once set, later calls return it without reading storage.
     */
    private var cachedProfile: FacebookUser? = null

    /**
     * Read and written only inside synchronized(this). A call that finds it true returns at once,
     * before onSynchronizationStart, so that listener gets no callbacks at all.
     */
    private var isSynchronizing: Boolean = false

    /**
     * 1000 * 60 * 10 = 600000 ms, the minimum gap between player syncs, measured against the time
     * saved after the last successful sync.
     */
    val PLAYER_INFO_SYNC_TIME = 1000 * 60 * 10
    val FRIENDS_SYNC_TIME = 1000 * 60 * 10  // 10 min
    /**
     * Preferences file that, in this class, holds only the force_sync flag.
     */
    private val SERVER_SYNC_SERVICE_PREFS = "SERVER_SYNC_SERVICE_PREFS"

    /**
     * GlobalScope ties the job to no lifecycle; the caller gets the Job back to cancel it. A
     * RequestInTheFutureException shows the check-your-time message and any other exception is
     * only logged.
     */
    fun syncPlayerInfoAndFriendsAsync(serverSynchronizationListener: ServerSynchronizationListener): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            syncPlayerInfoAndFriends(serverSynchronizationListener)
        } catch (e: RequestInTheFutureException) {
            ErrorShowerService.showError(
                context,
                60000L,
                context.getString(R.string.sync_faild),
                context.getString(R.string.sync_faild_check_time)
            )
        } catch (e: Exception) {
            Log.e("GTS", e.message, e)
        }
    }

    private suspend fun syncPlayerInfoAndFriends(listener: ServerSynchronizationListener?) {
        // Check and set happen in one synchronized block so two threads cannot both pass the
        // guard.
        synchronized(this) {
            if (isSynchronizing) return
            isSynchronizing = true
        }
        // The finally below resets the flag even if a listener or a sync step throws, otherwise
        // every later sync would return early.
        try {
        listener?.onSynchronizationStart()

        // One timestamp taken here serves both threshold checks.
        val currentTime = Date().time
        //don't synchronize every time
        if (currentTime - FacebookSupportService.getLastCurrentUserSynchronizationTime(context) > PLAYER_INFO_SYNC_TIME) {
            try {
                syncPlayerWithServer()
            } catch (e: RequestInTheFutureException) {
                ErrorShowerService.showError(
                    context,
                    60000L,
                    context.getString(R.string.sync_faild),
                    context.getString(R.string.sync_faild_check_time)
                )
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }

        // Called whether the player sync ran, was skipped or failed.
        listener?.onPlayerSynchronizationFinished()
        val lastFriendSync = FacebookSupportService.getLastFriendsSynchronizationTime(context.applicationContext)
        val forceSynchronization = getForceSynchronization(context)
        if (currentTime - lastFriendSync > FRIENDS_SYNC_TIME || forceSynchronization) {
            // The flag is cleared before the friends sync, so if that sync fails the next run
            // falls back to the time check alone.
            if (forceSynchronization) {
                setForceFriendsSynchronizationAsync(false)
            }
            try {
                syncFacebookFriends()
                // Saved only when syncFacebookFriends returns without throwing, so a failure keeps
                // the old time and the next call retries.
                FacebookSupportService.saveLastFriendsSynchronizationTimeAsync(context, Date().time)
            } catch (e: RequestInTheFutureException) {
                ErrorShowerService.showError(
                    context,
                    60000L,
                    context.getString(R.string.sync_faild),
                    context.getString(R.string.sync_faild_check_time)
                )
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
        // Reached even when the friends sync was skipped.
        listener?.onFacebookFriendsSynchronizationFinished()
        } finally {
            synchronized(this) {
                isSynchronizing = false
            }
        }
    }

    /**
     * Public interface for profile fetching and caching in background.
     */
    fun getFacebookProfile(listener: OnProfileLoadedListener) {
        if (cachedProfile != null) {
            // Served from memory on the calling thread.
            listener.onProfileLoaded(cachedProfile!!)
        } else {
            // Falls back to the saved profile; only if that is null does a new thread fetch one.
            // There the listener runs on that thread, and if the fetch returns null it is never
            // called.
            cachedProfile = FacebookSupportService.getSavedFacebookProfile(context)
            cachedProfile?.let {
                listener.onProfileLoaded(it)
            } ?: Thread(Runnable {
                val currentUserInfo = fetchAndSaveFacebookProfile()
                currentUserInfo?.let {
                    cachedProfile = it
                    listener.onProfileLoaded(it)
                }
            }).start()
        }
    }

    /**
     * Synchronize player to the server.
     */
    suspend fun syncPlayerWithServer() {
        // Without a Facebook token nothing is sent and no sync time is saved, so the next call
        // tries again.
        if (AccessToken.getCurrentAccessToken() == null) {
            return
        }

        var currentUserInfo: FacebookUser? = null
        var triesTimes = 0
        // Up to four fetches with no delay between them; each non-null result is also saved.
        do {
            currentUserInfo = fetchAndSaveFacebookProfile()
            triesTimes++
        } while (currentUserInfo == null && triesTimes < 4)

        // All four attempts returned null, so the sync ends without contacting the server.
        currentUserInfo ?: return

        val player = Player.fromFacebookUser(currentUserInfo)

        val categories = CategoryServiceNew.getAllCategories()
        val pointsInAllCategories = HashMap<Int, Int>()

        // Scores are sent only for unlocked categories, but levels above 1 are sent for every
        // category, locked or not.
        for (category in categories) {
            if (!category.isLocked) {
                pointsInAllCategories[category.id] = scoreService.getScore(
                    0,
                    category.id
                )
            }
            val level = CategoryService.getCategoryLevel(context, category.id)
            if (level > 1) {
                player.setCategoryLevel(category.id, level)
            }
        }

        player.pointsInCategories = pointsInAllCategories
        val coins = coinsService.coins
        val coinsVersion = coinsService.coinsVersion
        // Coins, version and the synchronized flag are sent together so the server side receives
        // the whole versioned state.
        val wasSynchronized = coinsService.wereSynchronizedWithServer()
        player.coinsVersioned = CoinsVersioned(coins, coinsVersion)
        player.setWereCoinsSynchronizedWithServer(wasSynchronized)
        player.addGcmId(FCMUtils.getRegistrationId(context))
        player.isHasNoAds = hasNoAds()

        val success = PlayerService.syncPlayerWithServer(context, player, coinsService)
        if (success) {
            // After a successful call the code below treats player's noads, coins, levels and
            // points as the values to keep locally.
            context.getSharedPreferences("GTS", Context.MODE_PRIVATE).edit().putBoolean("noads", player.isHasNoAds).apply()
            val currentCoins = coinsService.coins
            // Adding the difference sets the balance to the server value: local 120 and player 150
            // adds 30, local 150 and player 120 adds -30.
            coinsService.addCoins(player.coinsVersioned.coins - currentCoins)
            coinsService.saveCoinsVersion(player.coinsVersioned.version)
            coinsService.setSynchronizedWithServer(player.wereCoinsSynchronizedWithServer())

            //update local database - set categories as unlocked if needed
            try {
                // Opened here and closed in the inner finally whether or not the transaction
                // throws.
                val realm = Realm.getInstance(RealmDatabase.config)
                //this should be executed in background - use async transaction
                try {
                    realm.executeTransaction { innerRealm ->
                        for (category in categories) {
                            // A locked category is unlocked when the player has either a level or
                            // points for it. The flag changes on the in-memory category and an
                            // UnlockedCateogryId row is written; a failed row write is printed and
                            // the loop goes on.
                            if (player.categoriesLevels[category.id] != null || player.pointsInCategories[category.id] != null) {
                                if (category.isLocked) {
                                    category.isLocked = false
                                    try {
                                        val categoryId = UnlockedCateogryId(category.id)
                                        innerRealm.copyToRealmOrUpdate(categoryId)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    }
                } finally {
                    realm?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            for (category in categories) {
                //TODO: Move updates from this loop to model methods.
                val level = player.categoriesLevels[category.id]
                if (level != null) {
                    // Only the saved level is capped: server level 12 with getLevelsNo 10 saves
                    // 10, while setLastShowedForLevel still gets 12.
                    val localLevel = min(level, EnumLevelConfigProvider.getLevelsNo())
                    CategoryService.saveCategoryLevel(context, category.id, localLevel)
                    CategoryProgressFragment.setLastShowedForLevel(context, category.name, level)
                }
                val alltimePoints = player.pointsInCategories[category.id]
                if (alltimePoints != null) {
                    // The score is submitted only if it is better than the one already stored.
                    scoreService.submitLevelScoreIfItsBetter(
                        0,
                        category.id,
                        alltimePoints
                    )
                }

                // Iterate over months and specify Player's scores for that months.
                val calendar = Calendar.getInstance()
                // The calendar's starting time is kept and restored after the month loop.
                val base = calendar.timeInMillis
                calendar.timeInMillis = Date().time
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH)

                // The walk starts at January 2015 and includes the current month.
                calendar.set(Calendar.YEAR, 2015)
                calendar.set(Calendar.MONTH, Calendar.JANUARY)

                // month and year are read from the calendar at the top of each pass, before it
                // advances. The condition reads the calendar directly, so it tests the month about
                // to be handled.
                while (calendar.get(Calendar.YEAR) < currentYear || (calendar.get(Calendar.YEAR) == currentYear && calendar.get(Calendar.MONTH) <= currentMonth)) {
                    val month = calendar.get(Calendar.MONTH)
                    val year = calendar.get(Calendar.YEAR)

                    //TODO: submit scores with timestamp, avoid checking locally,
                    // unless one of the client requests store of scores that are too old to be valid.
                    val leaderboardId = leaderboardService.getMontlhyLeaderboardGroupId(year, month)
                    // Joins the decimal digits of the leaderboard id and the category id, for
                    // example 2 and 15 give 215. If the joined digits do not fit an Int, toInt
                    // throws and syncPlayerWithServer ends there, before the sync time is saved.
                    val key = "${leaderboardId}${category.id}".toInt()
                    val points = player.pointsInCategories[key]

                    // Missing or zero monthly points are not submitted.
                    if (points != null && points != 0) {
                        Log.d("SyncService", "submit $leaderboardId $points")
                        scoreService.submitLevelScoreIfItsBetter(leaderboardId, category.id, points)
                    }

                    calendar.add(Calendar.MONTH, 1)
                }

                calendar.timeInMillis = base
            }

            // Written only on the success path, so the ten-minute gap counts from the last
            // successful sync.
            FacebookSupportService.saveLastCurrentUserSynchronizationTimeAsync(context, Date().time)

            //reload categories with updated score
            CategoryServiceNew.reloadCategories()
        }
    }

    /**
     * Defaults to false until a successful sync stores the server's value.
     */
    private fun hasNoAds() = context.getSharedPreferences("GTS", Context.MODE_PRIVATE).getBoolean("noads", false)

    /**
     * Returns null when no current user info is available, and then saves nothing.
     */
    private fun fetchAndSaveFacebookProfile(): FacebookUser? {
        val currentUserInfo = FacebookSupportService.getCurrentUserInfo()
        currentUserInfo?.let {
            FacebookSupportService.saveFacebookProfileAsync(context, it)
        }
        return currentUserInfo
    }

    fun synchronizeCoinsAsync(coinsService: CoinsService, facebookId: String) {
        // Runs on a raw thread that catches only RequestInTheFutureException, so any other
        // exception ends the thread uncaught.
        Thread(Runnable {
            try {
                synchronizeCoins(coinsService, facebookId)
            } catch (e: RequestInTheFutureException) {
                ErrorShowerService.showError(
                    context,
                    60000L,
                    context.getString(R.string.sync_faild),
                    context.getString(R.string.sync_faild_check_time)
                )
            }
        }).start()
    }

    /**
     * Synchronize coins data with remote server.
     */
    fun synchronizeCoins(coinsService: CoinsService, facebookId: String) {
        // The work happens in the callback. A null coinsVersioned leaves local coins and version
        // unchanged.
        AzureSyncClientFactory.getAzureSyncClient(context).getPlayerCoinsVersioned(facebookId) { coinsVersioned ->
            val currentVersion = coinsService.coinsVersion
            val currentCoins = coinsService.coins

            coinsVersioned?.let { remoteCoins ->

                if (currentVersion <= remoteCoins.version
                    && currentVersion != remoteCoins.version
                ) {
                    // Together with the outer test this means the local version is older: local v3
                    // and remote v5 adopts the remote coins and stores version 6.
                    if (currentVersion < remoteCoins.version) {
                        //newer coins are on the server - take them.
                        coinsService.addCoins(remoteCoins.coins - currentCoins)
                        coinsService.saveCoinsVersion(remoteCoins.version + 1)
                    }
                } else {
                    // Reached when the local version is equal or newer: local v5 and remote v5
                    // sends local coins as version 6 and saves 6. A send failure leaves the
                    // version unchanged and shows the error.
                    try {
                        //send coins on server
                        AzureSyncClientFactory.getAzureSyncClient(context).sendPlayerCoins(
                            facebookId,
                            currentCoins,
                            currentVersion + 1
                        )
                        coinsService.saveCoinsVersion(currentVersion + 1)
                    } catch (e: Exception) {
                        Log.e("GTS", "Error while saving coins.", e)

                        ErrorShowerService.showError(
                            context,
                            60000L,
                            context.getString(R.string.sync_faild),
                            context.getString(R.string.sync_faild_check_time)
                        )
                    }
                }
            }
        }
    }

    suspend fun syncFacebookFriends() {
        // A failure to load friends gives an empty list, so the rest still runs and saves no
        // players.
        val facebookFriends = try {
            FacebookSupportService.getUserFriends()
        } catch (e: Exception) {
            emptyList<FacebookUser>()
        }

        FacebookSupportService.fetchFacebookUsersPhotosInBatch(facebookFriends, 200)
        val players = Player.getListFromFacebokUsers(facebookFriends)
        AzureSyncClientFactory.getAzureSyncClient(context).fetchPlayersScores(players)
        AzureSyncClientFactory.getAzureSyncClient(context).fetchGCMIds(players)

        val currentTime = Date().time
        // A separate time from the friends sync time the caller saves after this method returns.
        PlayerService.saveLastFriendsScoresSynchronizationTime(context, currentTime)

        //set level 1 for categories with points but without a level
        for (player in players) {
            val points = player.pointsInCategories
            // Only categories with points but no level get level 1. Existing levels are kept and
            // null category ids are skipped.
            for (categoryId in points.keys) {
                val categoryPoints = points[categoryId]
                categoryId?.let {
                    val playerPointsInCategory = player.categoriesLevels[categoryId]
                    if (playerPointsInCategory == null) {
                        player.categoriesLevels[categoryId] = 1
                    }
                }
            }
        }

        val playerDAO = PlayerDAO(context)
        playerDAO.saveOrUpdateAllPlayersAndScoresWithUpdateTimestamp(players)
    }

    /**
     * Set force synchronization of friends in background - it triggers the sync of friends
     * on the next synchronization.
     */
    fun setForceFriendsSynchronizationAsync(forceSync: Boolean) {
        // Runs the write on a new thread; apply() itself also commits to disk in the background.
        Thread(Runnable { setForceFriendsSynchronization(forceSync) }).start()
    }

    fun setForceFriendsSynchronization(forceSync: Boolean) {
        context.applicationContext.getSharedPreferences(SERVER_SYNC_SERVICE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("force_sync", forceSync).apply()
    }

    /**
     * Reads from the context passed in, not the instance one; missing flag means false.
     */
    fun getForceSynchronization(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SERVER_SYNC_SERVICE_PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean("force_sync", false)
    }

    /**
     * Called from the IO coroutine thread in this order: start, then player finished, then friends
     * finished.
     */
    interface ServerSynchronizationListener {
        fun onSynchronizationStart()
        fun onPlayerSynchronizationFinished()
        fun onFacebookFriendsSynchronizationFinished()
    }

    interface OnProfileLoadedListener {
        /**
         * May be called on the caller's thread or a background thread, depending on where the
         * profile came from.
         */
        fun onProfileLoaded(profile: FacebookUser)
    }
}
