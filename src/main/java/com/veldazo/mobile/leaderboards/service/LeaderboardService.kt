/*
 * Wraps a Retrofit leaderboard API for one application: it loads score pages, counts and positions
 * for the all-time and monthly boards, submits scores, and pushes the saved player profile. Most
 * operations enqueue an asynchronous call and report through a listener, where a non-2xx status, a
 * null body and a transport failure all lead to the error or false path. Before a score is sent, a
 * SharedPreferences flag is checked. While that flag is set, the player stored as JSON in the same
 * preferences file is sent again, and the flag is cleared only when the server answers "ok" or
 * "true". The server date from getDateFromServer is kept in a shared Calendar and sets the monthly
 * group id, and the device clock stands in until that date arrives.
 */
package com.veldazo.mobile.leaderboards.service

import android.content.Context
import com.veldazo.mobile.tools.commonutils.ApplicationUtils
import android.util.Log
import com.veldazo.mobile.leaderboards.domain.Leaderboard
import com.veldazo.mobile.leaderboards.domain.LeaderboardScore
import com.veldazo.mobile.leaderboards.domain.Player
import com.veldazo.mobile.leaderboards.domain.PositionInLeaderboard
import com.veldazo.mobile.tools.crypto.CryptoUtils
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.IOException
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date

// Debug builds use the same application name as release builds.
fun getApplicationName(context: Context, application: String) =
		if (ApplicationUtils.isInDebugMode(context)) {
			application
		} else {
			application
		}

/**
 * The Context is used for SharedPreferences and the app signature. The Retrofit base URL serves
 * every endpoint except getDate, which has an absolute URL.
 */
class LeaderboardService(private val context: Context, retrofit: Retrofit) {
    private val apiAdapter: ApiInterface
    /**
     * Server time in epoch milliseconds. A value of 0 means no server date has been received yet,
     * and montlhyLeaderboardGroupId checks for exactly that.
     */
    private var date: Long = 0
    private val applicationName: String
    /**
     * Nullable. It is combined with applicationName into the token that getDateFromServer sends.
     */
    private val appSignature: String?
    private val LOG_TAG = "LEADERBOARD_SERVICE"
    private val LEADERBOARDS_PREFS_NAME = "LeaderboardsPrefs"
    /**
     * Shared by getDateFromServer and montlhyLeaderboardGroupId. It holds the server instant once
     * one is received. Until then, it is reset to the device clock on every group-id read.
     */
    private val calendar: Calendar


    init {
        apiAdapter = retrofit.create(ApiInterface::class.java)
        // getApplicationName returns its argument in both build modes, so applicationName is the
        // same fixed value on every request.
        applicationName = getApplicationName(context, "gts")
        appSignature = ApplicationUtils.getAppSignature(context)
        calendar = Calendar.getInstance()
    }

    /**
     * A missing "saved_player" key yields the empty string, which the no-argument updatePlayer
     * treats as "no saved player". Mode 0 is Context.MODE_PRIVATE.
     */
    private val savedPlayerJSON: String
        private get() {
            val preferences = context.getSharedPreferences(LEADERBOARDS_PREFS_NAME, 0)
            return preferences.getString("saved_player", "")!!
        }

    /**
     * Asynchronous. A 2xx response with a body goes to onLeaderboardCountLoaded. A non-2xx status,
     * an empty body or a transport failure all go to onErrorOcurred.
     */
    fun getLeaderboardCount(leaderboard: String, onLeaderboardScoresLoadedListener: LeaderboardsOperationsListener) {
        apiAdapter.getLeaderboardCount(applicationName, leaderboard).enqueue(object : Callback<Long> {
            override fun onResponse(call: Call<Long>, response: Response<Long>) {
                if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                    onLeaderboardScoresLoadedListener.onLeaderboardCountLoaded(response.body())
                } else {
                    onLeaderboardScoresLoadedListener.onErrorOcurred()
                }
            }

            override fun onFailure(call: Call<Long>, t: Throwable) {
                onLeaderboardScoresLoadedListener.onErrorOcurred()
                Log.e(LOG_TAG, "getLeaderboardCount failure", t)
            }
        })
    }

    /**
     * Same flow as getLeaderboardCount. year and month are passed to the server unchanged.
     */
    fun getMonthlyLeaderboardCount(leaderboard: String, year: Int, month: Int, onLeaderboardScoresLoadedListener: LeaderboardsOperationsListener) {
        apiAdapter.getMonthlyLeaderboardCount(applicationName, leaderboard, year, month).enqueue(object : Callback<Long> {
            override fun onResponse(call: Call<Long>, response: Response<Long>) {
                if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                    onLeaderboardScoresLoadedListener.onLeaderboardCountLoaded(response.body())
                } else {
                    onLeaderboardScoresLoadedListener.onErrorOcurred()
                }
            }

            override fun onFailure(call: Call<Long>, t: Throwable) {
                onLeaderboardScoresLoadedListener.onErrorOcurred()
                Log.e(LOG_TAG, "getMonthlyLeaderboardCount failure", t)
            }
        })
    }


    /**
     * Runs updatePlayerScore on a new thread, so the preferences read and any pending player
     * re-send happen off the caller's thread. The listener is still invoked from the Retrofit
     * callbacks.
     */
    fun updatePlayerScoreAsync(leaderboardId: Int, score: Int?, playerId: String, monthly: Boolean, extraParam: String,
                               onScoreUpdatedListener: OnScoreUpdatedListener) {
        val t = Thread { updatePlayerScore(leaderboardId, score, playerId, monthly, extraParam, onScoreUpdatedListener) }
        t.start()
    }

    /**
     * The token comes from CryptoUtils.getMD5Hex over applicationName and appSignature. A failure
     * is only logged, so date stays 0 and the group id keeps using the device clock.
     */
    fun getDateFromServer() {
        val call = apiAdapter.getDate(applicationName, CryptoUtils.getMD5Hex(applicationName, appSignature))
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                    try {
                        // The body is parsed as a decimal Long of milliseconds. If a
                        // NumberFormatException is thrown, neither date nor calendar changes.
                        date = java.lang.Long.parseLong(response.body())
                        calendar.timeInMillis = date
                        Log.d(LOG_TAG, "date from server received " + calendar.getTime())
                    } catch (nfe: NumberFormatException) {
                        if (nfe.message != null) Log.e(LOG_TAG, nfe.message!!)
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.e(LOG_TAG, "getDateFromServer failure", t)
            }
        })
    }

    /**
     * If the need-to-update flag is set, the saved player is first enqueued for re-sending; the
     * method does not wait for that call. The score then goes to the monthly or the all-time
     * endpoint. The listener receives the server's Boolean, or false on every other path.
     */
    fun updatePlayerScore(leaderboardId: Int, score: Int?, playerId: String, monthly: Boolean, extraParam: String,
                          onScoreUpdatedListener: OnScoreUpdatedListener?) {
        Log.d(LOG_TAG, "updating $playerId with score $score monthly? $monthly")
        // The flag defaults to true, so on a fresh install the saved player is pushed before the
        // first score.
        val needToUpdatePlayer = needToUpdatePlayer(context)
        Log.d("GTS", "needToUpdatePlayer=$needToUpdatePlayer")
        if (needToUpdatePlayer) {
            updatePlayer()
        }

        // A null or zero score is never sent. For example, a score of 0 reports
        // onScoreUpdated(false) at once, with no network call.
        if (score != null && score != 0) {
            val callback = object : Callback<Boolean> {
                override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                    if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                        Log.d(LOG_TAG, "updating score callback")
                        val updated = response.body()!!
                        onScoreUpdatedListener?.onScoreUpdated(updated)
                    } else {
                        onScoreUpdatedListener?.onScoreUpdated(false)
                    }
                }

                override fun onFailure(call: Call<Boolean>, t: Throwable) {
                    Log.e(LOG_TAG, "updatePlayerScore failure", t)

                    onScoreUpdatedListener?.onScoreUpdated(false)
                }
            }
            // Both endpoints share one callback. leaderboardId is sent as its decimal string.
            if (monthly) {
                apiAdapter.updateMonthlyScoreIfBetter(applicationName, leaderboardId.toString(), playerId, score)
                        .enqueue(callback)
            } else {
                apiAdapter.updateScoreIfBetter(applicationName, leaderboardId.toString(), playerId, score)
                        .enqueue(callback)
            }
        } else {
            onScoreUpdatedListener?.onScoreUpdated(false)
        }
    }

    /**
     * Pushes the given player. Unlike the private no-argument overload, it does not read the saved
     * JSON.
     */
    fun updateLeaderboardPlayer(player: Player, listener: OnPlayerUpdatedListener?) {
        updatePlayer(player, listener)
    }

    /**
     * Re-sends the player stored in preferences. An empty string or JSON that cannot be parsed
     * does nothing, and no listener is called on this path.
     */
    private fun updatePlayer() {
        val personJSON = savedPlayerJSON
        if ("" != personJSON) {
            val player = getPlayerFromJSON(personJSON)
            if (player != null) updatePlayer(player, null)
        }
    }


    /**
     * Any exception while building the request, for example from URL encoding, is logged and
     * swallowed, and the listener is not notified.
     */
    private fun updatePlayer(player: Player, onPlayerUpdatedListener: OnPlayerUpdatedListener?) {
        try {

            val userPictureUrl = URLEncoder.encode(player.getPictureUrl(), "UTF-8")
            val userName = URLEncoder.encode(player.getName(), "UTF-8")
            val callUpdateUser = apiAdapter.updateUser(applicationName, userName, player.getId(), userPictureUrl)
            callUpdateUser.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Log.i(LOG_TAG, "updatePlayer onResponse")
                    if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {

                        // If reading the body throws an IOException, the empty string stays in
                        // place. The flag then stays set, but the listener still receives true.
                        var responseBodyString = ""
                        try {
                            responseBodyString = response.body()!!.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // The flag is cleared only for the exact text "ok" or "true". Any other
                        // successful body leaves the flag set, so the player is sent again on the
                        // next score update.
                        if ("ok" == responseBodyString || "true" == responseBodyString) {
                            setNeedToUpdatePlayer(context, false)
                        }
                        onPlayerUpdatedListener?.onPlayerUpdated(true)
                    } else {
                        onPlayerUpdatedListener?.onPlayerUpdated(false)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(LOG_TAG, "updatePlayer onFailure " + call.request(), t)
                    // A transport failure calls onError, not onPlayerUpdated(false).
                    if (onPlayerUpdatedListener != null) {
                        onPlayerUpdatedListener.onError()
                    }
                }
            })
        } catch (ex: Exception) {
            if (ex.message != null) Log.e(LOG_TAG, ex.message!!)
        }

    }

    private fun needToUpdatePlayer(context: Context): Boolean {
        val preferences = context.getSharedPreferences(LEADERBOARDS_PREFS_NAME, Context.MODE_PRIVATE)
        return preferences.getBoolean("need_to_update_player_2", true)
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private fun setNeedToUpdatePlayer(context: Context, needToUpdate: Boolean) {
        context.getSharedPreferences(LEADERBOARDS_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("need_to_update_player_2", needToUpdate).apply()
    }

    /**
     * Returns null instead of throwing when Gson cannot parse the JSON. Gson also returns null for
     * the literal input "null".
     */
    private fun getPlayerFromJSON(json: String): Player? {

        var player: Player? = null

        try {
            val mapper = Gson()
            player = mapper.fromJson(json, Player::class.java)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message, e)
        }

        return player

    }

    /**
     * Asks the server for the position that the given score would hold on the all-time board.
     * Results and errors are routed the same way as in the count methods.
     */
    fun getPositionInLeaderboardByScore(leaderboard: String, score: Int, leaderboardsOperationsListener: LeaderboardsOperationsListener) {
        apiAdapter.getPositionInLeaderboardByScore(applicationName, leaderboard, score)
                .enqueue(object : Callback<PositionInLeaderboard> {
                    override fun onResponse(call: Call<PositionInLeaderboard>, response: Response<PositionInLeaderboard>) {
                        if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                            leaderboardsOperationsListener.onPositionInLeaderboardLoaded(response.body())
                        } else {
                            leaderboardsOperationsListener.onErrorOcurred()
                        }
                    }

                    override fun onFailure(call: Call<PositionInLeaderboard>, t: Throwable) {
                        Log.i(LOG_TAG, "getPositionInLeaderboardByScore ERROR! ", t)

                        leaderboardsOperationsListener.onErrorOcurred()
                    }
                })

    }

    /**
     * This signature takes month before year, but the API call takes year before month. Callers
     * must pass the month first.
     */
    fun getPositionInMonthlyLeaderboardByScore(leaderboard: String, score: Int, month: Int, year: Int,
                                               leaderboardsOperationsListener: LeaderboardsOperationsListener) {
        apiAdapter.getPositionInMonthlyLeaderboardByScore(applicationName, leaderboard, score, year, month)
                .enqueue(object : Callback<PositionInLeaderboard> {
                    override fun onResponse(call: Call<PositionInLeaderboard>, response: Response<PositionInLeaderboard>) {
                        if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                            leaderboardsOperationsListener.onPositionInLeaderboardLoaded(response.body())
                        } else {
                            leaderboardsOperationsListener.onErrorOcurred()
                        }
                    }

                    override fun onFailure(call: Call<PositionInLeaderboard>, t: Throwable) {
                        Log.i(LOG_TAG, "getPositionInLeaderboardByScore ERROR! ", t)

                        leaderboardsOperationsListener.onErrorOcurred()
                    }
                })
    }


    /**
     * pageNo and pageSize are passed through unchanged, with no local checks.
     */
    fun getLeaderboardScores(leaderboard: String, pageNo: Int, pageSize: Int,
                             onLeaderboardScoresLoadedListener: LeaderboardsOperationsListener) {
        apiAdapter.getLeaderboardScores(applicationName, leaderboard, pageNo, pageSize)
                .enqueue(object : Callback<List<LeaderboardScore>> {
                    override fun onResponse(call: Call<List<LeaderboardScore>>, response: Response<List<LeaderboardScore>>) {
                        if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                            onLeaderboardScoresLoadedListener.onLeaderboardScoresLoaded(response.body())
                        } else {
                            onLeaderboardScoresLoadedListener.onErrorOcurred()
                        }
                    }

                    override fun onFailure(call: Call<List<LeaderboardScore>>, t: Throwable) {
                        onLeaderboardScoresLoadedListener.onErrorOcurred()
                        Log.e(LOG_TAG, "getLeaderboardScores failure", t)
                    }
                })

    }

    /**
     * Same as getLeaderboardScores, for one month. As in getPositionInMonthlyLeaderboardByScore,
     * month comes before year here.
     */
    fun getLeaderboardScoresInMonth(leaderboard: String, pageNo: Int, pageSize: Int, month: Int, year: Int,
                                    onLeaderboardScoresLoadedListener: LeaderboardsOperationsListener) {
        apiAdapter.getMonthlyLeaderboardScores(applicationName, leaderboard, pageNo, pageSize, year, month)
                .enqueue(object : Callback<List<LeaderboardScore>> {
                    override fun onResponse(call: Call<List<LeaderboardScore>>, response: Response<List<LeaderboardScore>>) {
                        if (isResponseSuccessfulAndResponseBodyIsNotNull(response)) {
                            onLeaderboardScoresLoadedListener.onLeaderboardScoresLoaded(response.body())
                        } else {
                            onLeaderboardScoresLoadedListener.onErrorOcurred()
                        }
                    }

                    override fun onFailure(call: Call<List<LeaderboardScore>>, t: Throwable) {
                        onLeaderboardScoresLoadedListener.onErrorOcurred()
                        Log.e(LOG_TAG, "getLeaderboardScores failure", t)
                    }
                })
    }


    /**
     * A 2xx status with a null body still counts as a failure for every caller.
     */
    private fun isResponseSuccessfulAndResponseBodyIsNotNull(response: Response<*>): Boolean {
        return response.isSuccessful && response.body() != null
    }

    /**
     * Returns 0 until getDateFromServer succeeds. The nullable return type never carries null
     * here.
     */
    fun getLongDate(): Long? {
        return date
    }

    // Group id is year * 100 + zero-based month; falls back to the device clock until the server date is known
    val montlhyLeaderboardGroupId: Int
        get() = synchronized(LeaderboardService::class.java) {

            // The lock is on the class object, so it is shared by all instances. Once a server
            // date is set, the calendar keeps that instant and is not advanced.
            if (date == 0.toLong()) {
                calendar.timeInMillis = Date().time
            }
            // Calendar.MONTH is zero-based, so the twelfth month adds 11, not 12.
            return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)
        }

    /**
     * month is used as given, with no conversion. To match montlhyLeaderboardGroupId, pass the
     * zero-based value: month 11 gives year * 100 + 11, while passing 12 for the same month gives
     * a different id.
     */
    fun getMontlhyLeaderboardGroupId(year: Int, month: Int): Int {
        return year * 100 + month
    }

    /**
     * Relative paths resolve against the Retrofit base URL. Every call returns a Call, which the
     * methods above enqueue.
     */
    private interface ApiInterface {
        @GET("getLeaderboardCount")
        fun getLeaderboardCount(@Query("application") applicationName: String,
                                @Query("leaderboard") leaderboard: String): Call<Long>

        @GET("getLeaderboardScores")
        fun getLeaderboardScores(@Query("application") applicationName: String,
                                 @Query("leaderboard") leaderboard: String,
                                 @Query("pageNo") pageNo: Int,
                                 @Query("pageSize") pageSize: Int): Call<List<LeaderboardScore>>

        @GET("getLeaderboards")
        fun getLeaderboards(@Query("application") applicationName: String): Call<List<Leaderboard>>

        @GET("getPositionInLeaderboardByScore")
        fun getPositionInLeaderboardByScore(
                @Query("application") applicationName: String,
                @Query("leaderboard") leaderboard: String,
                @Query("score") score: Int): Call<PositionInLeaderboard>

        @GET("getPositionInLeaderboardById")
        fun getPositionInLeaderboardById(
                @Query("application") applicationName: String,
                @Query("leaderboard") leaderboard: String,
                @Query("id") id: Long): Call<PositionInLeaderboard>

        @GET("updateScoreIfBetter")
        fun updateScoreIfBetter(@Query("application") applicationName: String,
                                @Query("leaderboard") leaderboard: String,
                                @Query("id") id: String,
                                @Query("score") score: Int): Call<Boolean>


        /**
         * Returns a raw ResponseBody so that updatePlayer can compare the text with "ok" or
         * "true".
         */
        @GET("updateUser")
        fun updateUser(@Query("application") applicationName: String,
                       @Query("name") name: String,
                       @Query("id") id: String,
                       @Query("pictureUrl") pictureUrl: String): Call<ResponseBody>


        @GET("getMonthlyLeaderboardScores")
        fun getMonthlyLeaderboardScores(
                @Query("application") applicationName: String,
                @Query("leaderboard") leaderboard: String,
                @Query("pageNo") pageNo: Int,
                @Query("pageSize") pageSize: Int,
                @Query("year") year: Int,
                @Query("month") month: Int): Call<List<LeaderboardScore>>

        @GET("getMonthlyLeaderboardCount")
        fun getMonthlyLeaderboardCount(
                @Query("application") applicationName: String,
                @Query("leaderboard") leaderboard: String,
                @Query("year") year: Int,
                @Query("month") month: Int): Call<Long>


        @GET("getPositionInMonthlyLeaderboardByScore")
        fun getPositionInMonthlyLeaderboardByScore(
                @Query("application") applicationName: String,
                @Query("leaderboard") leaderboard: String,
                @Query("score") score: Int,
                @Query("year") year: Int,
                @Query("month") month: Int): Call<PositionInLeaderboard>

        @GET("updateMonthlyScoreIfBetter")
        fun updateMonthlyScoreIfBetter(@Query("application") applicationName: String,
                                       @Query("leaderboard") leaderboard: String,
                                       @Query("id") id: String,
                                       @Query("score") score: Int): Call<Boolean>

        // Absolute URL: the date is always taken from this host, whatever the Retrofit base URL is
        @GET("https://scores.example:8443/getDate")
        fun getDate(@Query("application") applicationName: String,
                    @Query("token") token: String): Call<String>
    }


    /**
     * Receives true only when the server returns a true Boolean body. Every other outcome reports
     * false.
     */
    interface OnScoreUpdatedListener {
        fun onScoreUpdated(updated: Boolean)
    }

    /**
     * onPlayerUpdated(false) means a non-2xx status or an empty body. onError means a transport
     * failure.
     */
    interface OnPlayerUpdatedListener {
        fun onPlayerUpdated(updated: Boolean)
        fun onError()
    }
}
