package guess.song.music.pop.quiz.service

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import guess.song.music.pop.quiz.exceptions.RequestInTheFutureException
import guess.song.music.pop.quiz.model.CoinsVersioned
import guess.song.music.pop.quiz.model.Player
import guess.song.music.pop.quiz.utils.GlobalOkHttpClient
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import cyrotro.song.music.pop.quiz.R
import kotlin.concurrent.thread

/**
 * Blocking client of the player sync server, which keeps each Facebook player's scores, category
 * levels, push ids and versioned coins. Its base address is the string player_sync_server_url.
 * The server refuses a request whose time lies ahead of its own clock with HTTP 409, reported as
 * RequestInTheFutureException (a wrong device clock).
 */
class AzureSyncServerClient(context: Context) : SyncServerClientService {
    private val baseUrl = HttpUrl.get(context.getString(R.string.player_sync_server_url))
    private val gson = Gson()
    private val json = MediaType.get("application/json; charset=utf-8")

    /** The stored player, or null when the server does not know it or can't be reached. */
    fun getPlayer(facebookId: String): Player? =
        call(get("player", "facebookId" to facebookId))?.let { gson.fromJson(it, Player::class.java) }

    fun sendPlayer(player: Player): Boolean = call(post("player", gson.toJson(player))) != null

    /** Hands the server's coins of the player, or null, to the callback on a background thread. */
    fun getPlayerCoinsVersioned(facebookId: String?, callback: (CoinsVersioned?) -> Unit) {
        thread {
            val body = try {
                if (facebookId == null) null else call(get("coins", "facebookId" to facebookId))
            } catch (e: RequestInTheFutureException) {
                Log.e("GTS", "player sync server: coins request ahead of server clock", e)
                null
            }
            callback(body?.let { gson.fromJson(it, CoinsVersioned::class.java) })
        }
    }

    fun sendPlayerCoins(facebookId: String, coins: Int, version: Long) {
        call(post("coins", gson.toJson(mapOf("facebookId" to facebookId, "coins" to coins, "version" to version))))
    }

    fun sendPlayerCategoryLevelToServer(playerId: String, categoryId: Int, level: Int) {
        call(post("level", gson.toJson(mapOf("facebookId" to playerId, "categoryId" to categoryId, "level" to level))))
    }

    /** Fills each player's points and levels per category with what the server holds. */
    fun fetchPlayersScores(players: List<Player>) {
        val stored = fetchPlayers(players) ?: return
        players.forEach { player ->
            stored[player.facebookId]?.let {
                player.pointsInCategories = it.pointsInCategories ?: HashMap()
                player.categoriesLevels = it.categoriesLevels ?: HashMap()
            }
        }
    }

    fun fetchGCMIds(players: List<Player>) {
        val stored = fetchPlayers(players) ?: return
        players.forEach { player -> stored[player.facebookId]?.let { player.gcmIds = it.gcmIds ?: HashSet() } }
    }

    private fun fetchPlayers(players: List<Player>): Map<Long, Player>? {
        if (players.isEmpty()) return null
        val body = call(post("players", gson.toJson(players.map { it.facebookId }))) ?: return null
        val list: List<Player> = gson.fromJson(body, object : TypeToken<List<Player>>() {}.type)
        return list.associateBy { it.facebookId }
    }

    private fun get(path: String, vararg query: Pair<String, String>): Request {
        val url = baseUrl.newBuilder().addPathSegment(path)
        query.forEach { url.addQueryParameter(it.first, it.second) }
        url.addQueryParameter("time", System.currentTimeMillis().toString())
        return Request.Builder().url(url.build()).build()
    }

    private fun post(path: String, body: String): Request {
        val url = baseUrl.newBuilder().addPathSegment(path)
            .addQueryParameter("time", System.currentTimeMillis().toString()).build()
        return Request.Builder().url(url).post(RequestBody.create(json, body)).build()
    }

    /** The response body of a successful call; null when the call failed or found nothing. */
    private fun call(request: Request): String? {
        try {
            GlobalOkHttpClient.INSTANCE.client.newCall(request).execute().use { response ->
                if (response.code() == 409) throw RequestInTheFutureException()
                return if (response.isSuccessful) response.body()?.string() else null
            }
        } catch (e: java.io.IOException) {
            Log.e("GTS", "player sync server: ${request.url()}", e)
            return null
        }
    }
}
