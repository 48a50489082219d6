/*
 * Turns a "player_message" push, which reports a friend's score in a quiz category, into a local
 * notification when that friend has overtaken the user. handle starts a coroutine on the main
 * dispatcher, stops unless notifications are on and the user is logged in to Facebook, then parses
 * the message, reads the user's own score and the last notified friend score, and stores the
 * friend's score in the database on the IO dispatcher. Only if the friend beat the user does it
 * post the notification, remember the friend's score and flag and store the message as JSON. It
 * also fetches a bordered avatar on a separate thread. The companion holds static helpers for
 * these preferences, the avatar and the notification.
 */
package guess.song.music.pop.quiz.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.veldazo.mobile.tools.CommonPreferencesName
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicFactory
import com.garbevik.facebook.support.android.FacebookSupportService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import guess.song.music.pop.quiz.activities.MainAActivity
import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.model.Player
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.FacebookService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.utils.BitmapUtils

import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import cyrotro.song.music.pop.quiz.R

class PlayerMessageHandler : KoinComponent {
    /**
     * Koin's inject is a lazy delegate, so the service is resolved on first use, which here is
     * only when a notification is about to be posted.
     */
    private val serverSynchronizationService: ServerSynchronizationService by inject()

    /**
     * A null or any other type gives false.
     */
    fun canHandle(messageType: String?): Boolean {
        return "player_message" == messageType
    }

    fun handle(remoteMessage: RemoteMessage, context: Context) {
        // The coroutine is not tied to any lifecycle, so handle returns at once while the work
        // continues in the background.
        GlobalScope.launch(Dispatchers.Main) {
            if (!FacebookService.getAreNotificationsOn(context)) {
                return@launch
            }
            if (!FacebookSupportService.isLoggedInToFacebook(context)){
                return@launch
            }
            // Declared outside the try so the second block can read them; any exception in the
            // first block returns, so they are always assigned when the second block runs.
            val messageData: MessageData
            var userPoints: Int
            var lastSenderPoints: Long
            try {
                // A malformed message ends here, like a database failure below.
                messageData = getMessageData(context, remoteMessage)
                val scoreService = ScoreServiceCryptographicFactory.getInstance(context, CommonPreferencesName.POINTS)
                userPoints = scoreService.getScore(0, messageData.categoryId)
                lastSenderPoints = getLastSenderPoints(context, messageData.categoryId)
                saveFriendScoreInDatabase(context, messageData)
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
                return@launch
            }
            try {
                // Worked example: the user has 500, the last notified friend score is 400 and this
                // friend sent 600, so a notification is posted; a friend score of 450 gives none.
                // A user score of 0, meaning no score in this category, never notifies.
                if (userPoints != 0 && userPoints > lastSenderPoints && messageData.score > userPoints) {
                    val notificationText = getNotificationText(
                        context,
                        messageData.playerName ?: "",
                        messageData.categoryName ?: ""
                    )
                    serverSynchronizationService.setForceFriendsSynchronizationAsync(true)
                    showNotification(context, notificationText, messageData.playerId)
                    // Stores the friend's score as the new bar. After the 600 above, the user's
                    // 500 is not greater than 600, so no more notifications come in this category
                    // until the user passes 600.
                    saveLastSenderPointsAsync(context, messageData.categoryId, messageData.score)
                    setHasAwaitingNotifications(context, true)
                    saveDataInSharedPreferences(context, messageData)
                    // The notification has already been posted at this point, so the image saved
                    // here can only serve as the large icon of a later notification for the same
                    // player.
                    downloadPlayerPictureAsync(context, messageData.playerId)
                }
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }

    /**
     * For example, "Ann", the localized phrase and "Rock" are joined with single spaces; an empty
     * name still leaves the leading space.
     */
    private fun getNotificationText(context: Context, name: String, category: String): String {
        return name + " " + context.getString(R.string.beat_you_in) + " " + category
    }

    companion object {
        /**
         * A separate preferences file that only holds the per-category "last_points_" values; the
         * flag and the JSON go to the "GTS" file.
         */
        private val PREFS_NAME = "PLAYER_MESSAGE_HANDLER_PREFS"

        /**
         * Starts a new plain thread on each call; the id must be non-null.
         */
        fun downloadPlayerPictureAsync(context: Context, playerId: Long?) {
            Thread(Runnable {
                downloadPlayerPicture(playerId!!, context)
            }).start()
        }

        fun setHasAwaitingNotifications(context: Context, hasAwaitingNotifications: Boolean) {
            val sharedPreferences = context.getSharedPreferences("GTS", 0)
            sharedPreferences.edit().putBoolean("has_awaiting_notifications", hasAwaitingNotifications).apply()
        }

        fun hasAwaitingNotifications(context: Context): Boolean {
            val sharedPreferences = context.getSharedPreferences("GTS", 0)
            return sharedPreferences.getBoolean("has_awaiting_notifications", false)
        }

        fun saveDataInSharedPreferences(context: Context, messageData: MessageData) {
            val gson = Gson()
            val sharedPreferences = context.getSharedPreferences("GTS", 0)
            sharedPreferences.edit().putString("best_score_beaten_data", gson.toJson(messageData)).apply()
        }

        /**
         * Never returns null. With nothing stored, the default "" makes Gson return null, and a
         * parse error is logged, so both cases yield a MessageData with zero scores and ids and
         * null names.
         */
        fun getDataFromSharedPreferences(context: Context): MessageData {
            val sharedPreferences = context.getSharedPreferences("GTS", 0)
            val `object` = sharedPreferences.getString("best_score_beaten_data", "")
            var friendData: MessageData? = null
            try {
                friendData = Gson().fromJson(`object`, MessageData::class.java)
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
            if (friendData == null) {
                friendData = MessageData()
            }
            return friendData
        }

        /**
         * Builds a square, bordered, circular avatar around the downloaded picture. Any failure,
         * including an undecodable image where decodeStream returns null and width then throws, is
         * logged and nothing is saved.
         */
        private fun downloadPlayerPicture(playerId: Long, context: Context) {
            try {
                val playerPhotoUrl = FacebookSupportService.getLargePictureUrl(playerId)
                val url = URL(playerPhotoUrl)

                val connection = url.openConnection()
                val sourceBitmap = try {
                    connection.getInputStream().use { inputStream -> BitmapFactory.decodeStream(inputStream) }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }

                // The square side is 1.3 times the smaller side, truncated: for a 100x100 picture
                // it is 130.
                val smallestDimension =
                    Math.min(sourceBitmap.width * 1.3f, sourceBitmap.height * 1.3f).toInt()

                // The subtraction is halved with integer division before the 0.1 factor: for 100
                // wide in 130, 30/2 = 15, 1.5 rounds up to 2, plus 50 gives 52.
                val borderRadius =
                    Math.ceil((smallestDimension - sourceBitmap.width) / 2 * 0.1).toInt() + sourceBitmap.width / 2

                val avatarWithBorder = Bitmap.createBitmap(smallestDimension, smallestDimension, Bitmap.Config.ARGB_8888)

                val mCanvas = Canvas(avatarWithBorder)
                mCanvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()
                paint.isAntiAlias = true

                // The white circle below has the same centre and radius, so it is painted over
                // this one.
                paint.color = 0x44000000
                mCanvas.drawCircle((smallestDimension / 2).toFloat(), (smallestDimension / 2).toFloat(), (smallestDimension / 2).toFloat(), paint)

                paint.color = Color.WHITE
                mCanvas.drawCircle((smallestDimension / 2).toFloat(), (smallestDimension / 2).toFloat(), (smallestDimension / 2).toFloat(), paint)

                // The inner disc of radius borderRadius, drawn over the white, leaves a white ring
                // between it and the edge.
                paint.color = -0x272728
                mCanvas.drawCircle((smallestDimension / 2).toFloat(), (smallestDimension / 2).toFloat(), borderRadius.toFloat(), paint)

                val userAvatarCircle = BitmapUtils.roundBitmap(sourceBitmap)
                // Offsets centre the rounded picture in the square whatever size roundBitmap
                // returns.
                val innerRectX = ((smallestDimension - userAvatarCircle.width) / 2).toFloat()
                val innerRectY = ((smallestDimension - userAvatarCircle.height) / 2).toFloat()
                mCanvas.drawBitmap(userAvatarCircle, innerRectX, innerRectY, paint)

                // The name "popup_" plus the id matches what showNotification loads.
                BitmapUtils.saveUserAvatarCircleToDisk(context, avatarWithBorder, "popup_" + playerId)

                sourceBitmap.recycle()
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }

        /**
         * Tapping opens MainAActivity in a fresh task, with the "show_score_beaten_popup" extra
         * set to true.
         */
        fun showNotification(context: Context, notificationText: String, playerId: Long) {
            val mBundle = Bundle()
            mBundle.putBoolean("show_score_beaten_popup", true)

            val intent = Intent(context, MainAActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtras(mBundle)
            // Request code 0 and an identical intent each time, so every notification shares one
            // immutable PendingIntent.
            val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val enlargedUserIcon = BitmapUtils.loadUserCircleFromStorage(context, "popup_" + playerId)

            // Posts on the "gtschannel" channel id with a fixed English content line.
            val builder = NotificationCompat.Builder(context, "gtschannel")
                .setSmallIcon(R.drawable.ic_stat_icon_notifications)
                .setContentTitle(notificationText)
                .setContentText("Tap to play")
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)

            // The large icon is set only when a saved avatar file for this player exists.
            if (enlargedUserIcon != null) {
                builder.setLargeIcon(enlargedUserIcon)
            }

            val notificationManager = NotificationManagerCompat.from(context)

            // A random id keeps each notification separate instead of replacing the previous one.
            notificationManager.notify(
                (Math.random() * Int.MAX_VALUE).toInt(),
                builder.build()
            )

        }

        /**
         * Returns 0 when nothing has been stored for the category.
         */
        fun getLastSenderPoints(context: Context, category: Int): Long {
            val preferences = context.getSharedPreferences(PREFS_NAME, 0)
            return preferences.getLong("last_points_$category", 0)
        }

        fun saveLastSenderPointsAsync(context: Context, category: Int, points: Int) {
            Thread(Runnable {
                // Widening the category to Long leaves the key unchanged, since 5 and 5L both
                // print as "5".
                saveLastSenderPoints(context, category.toLong(), points)
            }).start()
        }

        private fun saveLastSenderPoints(context: Context, category: Long, points: Int) {
            val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, 0)
            preferences.edit().putLong("last_points_$category", points.toLong()).apply()
        }
    }

    /**
     * Keeps the highest score seen. A stored 300 with an incoming 250 stays 300, and a missing
     * score is inserted. The returned list of the category's players is not used by handle.
     */
    internal suspend fun saveFriendScoreInDatabase(context: Context, messageData: MessageData): List<Player> {
        return withContext(Dispatchers.IO) {
            val dao = PlayerDAO(context)

            val playerId = messageData.playerId
            val playerInitialScore = messageData.score
            val category = messageData.categoryId

            val oldScore = dao.getPlayerScoreInCategory(playerId, category)

            if (oldScore == null || oldScore < playerInitialScore) {
                dao.saveOrUpdatePlayerScoreInCategory(playerId, category, playerInitialScore)
            }

            dao.getAllPlayersWithScoresInCategory(category, Int.MAX_VALUE)
        }
    }

    /**
     * Serialized with Gson into preferences; its defaults are what getDataFromSharedPreferences
     * falls back to.
     */
    class MessageData : Serializable {
        var score: Int = 0
        var playerId: Long = 0

        var categoryName: String? = null
        var categoryId: Int = 0

        var playerName: String? = null
    }

    /**
     * The id, score and category fields must be numeric strings; a missing or non-numeric one
     * makes parseInt or parseLong throw NumberFormatException, which ends handle in its first
     * catch.
     */
    internal suspend fun getMessageData(context: Context, message: RemoteMessage): MessageData {
        val score = message.data["score"]
        val category = message.data["category_id"]
        var playerName = message.data["player_name"]
        val playerId = message.data["player_id"]

        if (playerName != null) {
            try {
                // Percent-escaped bytes are read as UTF-16; if that charset were unsupported, the
                // raw name would be kept.
                playerName = URLDecoder.decode(playerName, "UTF-16")
            } catch (e: UnsupportedEncodingException) { /*do nothing*/
            }

        }

        val categoryId = Integer.parseInt(category)
        val categories = CategoryServiceNew.getAllCategories()
        // An unknown category id gives an empty name rather than a failure.
        val categoryName = categories.firstOrNull { it.id == categoryId }?.name ?: ""


        val friendData = MessageData()
        friendData.categoryName = categoryName
        friendData.categoryId = categoryId
        friendData.playerId = java.lang.Long.parseLong(playerId)
        friendData.score = Integer.parseInt(score)
        friendData.playerName = playerName

        return friendData
    }

}
