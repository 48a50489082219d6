/*
 * Handles incoming "player_message" pushes, which report another player's score in a category.
 * handle checks the notification setting and the Facebook login, parses the intent extras into
 * MessageData, and compares the sender's score with the local score and with the last sender score
 * stored for that category. When the sender wins, it shows a notification, records state in two
 * shared-preference files ("GTS" and PREFS_NAME), and renders the sender's picture as a circular
 * avatar on a background thread. Other code can read the stored flag and MessageData back through
 * the companion functions.
 */
package guess.song.music.pop.quiz.service.gcm

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log

import com.veldazo.gcm.client.receiver.GCMNotification
import com.veldazo.mobile.tools.CommonPreferencesName
import com.veldazo.mobile.tools.gcm.GCMMessageHandler
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicFactory
import com.garbevik.facebook.support.android.FacebookSupportService
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson

import guess.song.music.pop.quiz.activities.MainAActivity
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.FacebookService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.utils.BitmapUtils

import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder

import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.launch

import cyrotro.song.music.pop.quiz.R

class PlayerMessageHandler : GCMMessageHandler {

    /**
     * Gson writes this class under "best_score_beaten_data" and getDataFromSharedPreferences reads
     * it back, so the field names act as JSON keys and renaming one loses data that is already
     * stored.
     */
    class MessageData : Serializable {
        var playerId: Long = 0
        var playerName: String? = null
        var categoryId: Int = 0
        var categoryName: String? = null
        var score: Int = 0
    }

    /**
     * Only the exact type "player_message" matches, and a null type returns false.
     */
    override fun canHandle(messageType: String?): Boolean {
        return "player_message" == messageType
    }

    override fun handle(intent: Intent, context: Context) {
        // The whole check runs as a coroutine on the main dispatcher, and the suspend
        // getMessageData is called from inside it.
        GlobalScope.launch (Dispatchers.Main) {
            val areNotificationsOn = FacebookService.getAreNotificationsOn(context)

            if (areNotificationsOn == false) {
                return@launch // Don't show notification
            }

            val isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook(context)
            if (!isLoggedInToFacebook) {
                return@launch // Don't show notification
            }

            try {
                val data = getMessageData(context, intent)
                val scoreService = ScoreServiceCryptographicFactory.getInstance(context, CommonPreferencesName.POINTS)

                val currentPlayerScore = scoreService.getScore(0, data.categoryId).toLong()
                val lastSenderPoints = getLastSenderPoints(context, data.categoryId)
                // Example: a local score of 0 means the player has no score yet, so nothing is
                // shown. If a sender scoring 500 beat a local score of 400, 500 was stored. A
                // later message scoring 600 is then suppressed while the local score is still 400,
                // because 400 <= 500. It goes through again once the local score passes 500.
                if (currentPlayerScore == 0L || currentPlayerScore <= lastSenderPoints) {
                    return@launch // Don't show notification
                }

                // The comparison is strict, so a tie does not notify.
                if (data.score > currentPlayerScore) {
                    val notificationText = getNotificationText(context,
                            if (data.playerName == null) "" else data.playerName!!,
                            if (data.categoryName == null) "" else data.categoryName!!)
                    // The notification is shown first. The last-points save and the picture
                    // download then run on separate plain threads so this coroutine is not held
                    // up.
                    ServerSynchronizationService.setForceFriendsSynchronizationAsync(context, true)
                    showNotification(context, notificationText)
                    saveLastSenderPointsAsync(context, data.categoryId, data.score)
                    setHasAwaitingNotifications(context, true)
                    saveDataInSharedPreferences(context, data)
                    downloadPlayerPictureAsync(context, data.playerId)
                }
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }

    /**
     * Reads the string extras "score", "category_id", "player_name" and "player_id". The player
     * name is URL-decoded as UTF-16. An UnsupportedEncodingException keeps the raw name. A
     * malformed escape throws IllegalArgumentException, which is not caught here and ends up in
     * handle's catch.
     */
    internal suspend fun getMessageData(context: Context, intent: Intent): MessageData {
        val scoreString = intent.getStringExtra("score")
        val categoryIdString = intent.getStringExtra("category_id")
        val playerNameString = intent.getStringExtra("player_name")
        val playerIdString = intent.getStringExtra("player_id")
        var decodedPlayerName: String? = playerNameString
        try {
            if (playerNameString != null) {
                decodedPlayerName = URLDecoder.decode(playerNameString, "UTF-16")
            }
        } catch (e: UnsupportedEncodingException) {
            //ignore
        }

        // parseInt throws NumberFormatException on a missing or non-numeric extra. handle calls
        // this inside its try block.
        val categoryId = Integer.parseInt(categoryIdString)
        // Stays empty when no category has the given id.
        var categoryName = ""

        val categories = CategoryServiceNew.getAllCategories()
        for (category in categories) {
            if (category.id == categoryId) {
                categoryName = category.name ?: ""
                break
            }
        }

        // A missing player_id or score extra throws here as well, so no partial MessageData is
        // ever returned.
        val playerId = java.lang.Long.parseLong(playerIdString)
        val senderScore = Integer.parseInt(scoreString)


        val data = MessageData()
        data.categoryName = categoryName
        data.categoryId = categoryId
        data.playerId = playerId
        data.score = senderScore
        data.playerName = decodedPlayerName
        return data
    }

    /**
     * Builds "<name> <beat_you_in text> <category>" joined by single spaces. An empty name or
     * category leaves a stray space at the start or end.
     */
    private fun getNotificationText(context: Context, playerName: String, categoryName: String): String {
        return playerName + " " + context.getString(R.string.beat_you_in) + " " + categoryName
    }

    companion object {
        private val PREFS_NAME = "PLAYER_MESSAGE_HANDLER_PREFS"

        /**
         * Starts a plain thread and returns at once, with no result or callback.
         */
        fun downloadPlayerPictureAsync(context: Context, playerIdLong: Long?) {
            Thread(Runnable { downloadPlayerPicture(playerIdLong!!, context) }).start()
        }

        /**
         * Uses the same "GTS" file as saveDataInSharedPreferences. apply commits in the
         * background.
         */
        fun setHasAwaitingNotifications(context: Context, hasAwaitingNotifications: Boolean) {
            context.getSharedPreferences("GTS", Context.MODE_PRIVATE).edit()
                    .putBoolean("has_awaiting_notifications", hasAwaitingNotifications).apply()
        }

        fun hasAwaitingNotifications(context: Context): Boolean {
            return context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
                    .getBoolean("has_awaiting_notifications", false)
        }

        fun saveDataInSharedPreferences(context: Context, data: MessageData) {
            val gson = Gson()
            context.getSharedPreferences("GTS", Context.MODE_PRIVATE).edit()
                    .putString("best_score_beaten_data", gson.toJson(data)).apply()
        }

        /**
         * Returns a MessageData with zero and null fields when nothing is stored, because Gson
         * returns null for an empty string, or when parsing fails.
         */
        fun getDataFromSharedPreferences(context: Context): MessageData {
            val dataString = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
                    .getString("best_score_beaten_data", "")
            var data: MessageData? = null
            try {
                data = Gson().fromJson(dataString, MessageData::class.java)
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }

            if (data == null) {
                data = MessageData()
            }
            return data

        }

        private fun downloadPlayerPicture(playerId: Long, context: Context) {
            try {
                val pictureUrl = FacebookSupportService.getLargePictureUrl(playerId)
                val url = URL(pictureUrl)
                val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                val bmp = conn.getInputStream().use { BitmapFactory.decodeStream(it) }

                // Example with a 200x200 picture: backgroundSize = 260, difference = 30,
                // circleSize = ceil(3.0) + 100 = 103. The grey circle therefore reaches 3 px past
                // the 100 px picture radius.
                val backgroundSize = Math.min(bmp.width * 1.3f, bmp.height * 1.3f).toInt()
                val difference = (backgroundSize - bmp.width) / 2
                val circleSize = Math.ceil(difference.toDouble() * 0.1).toInt() + bmp.width / 2


                val output = Bitmap.createBitmap(backgroundSize, backgroundSize,
                        Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)


                canvas.drawColor(Color.TRANSPARENT)

                val paint = Paint()


                //draw grey background
                paint.isAntiAlias = true
                paint.color = 0x44000000
                canvas.drawCircle((backgroundSize / 2).toFloat(), (backgroundSize / 2).toFloat(), (backgroundSize / 2).toFloat(), paint)

                //draw edge
                paint.color = -0x1
                canvas.drawCircle((backgroundSize / 2).toFloat(), (backgroundSize / 2).toFloat(), (backgroundSize / 2).toFloat(), paint)


                //draw grey circle
                paint.color = -0x272728
                // Drawn before the picture, so only the ring outside the picture's radius stays
                // visible.
                canvas.drawCircle((backgroundSize / 2).toFloat(), (backgroundSize / 2).toFloat(), circleSize.toFloat(), paint)

                //draw player picture
                val roundedBitmap = BitmapUtils.roundBitmap(bmp)
                // Centred using the rounded bitmap's own size, which may differ from bmp.
                canvas.drawBitmap(roundedBitmap, ((backgroundSize - roundedBitmap.width) / 2).toFloat(), ((backgroundSize - roundedBitmap.height) / 2).toFloat(), paint)

                // Saved under "popup_" followed by the player id, so a reader of this avatar must
                // build the same name.
                BitmapUtils.saveUserAvatarCircleToDisk(context, output, "popup_$playerId")
                // The decoded source is no longer drawn after the save, so its pixel memory is
                // released here.
                bmp.recycle()
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }

        /**
         * The bundle flag "show_score_beaten_popup" travels with the notification to
         * MainAActivity. The same text is used for the title, the subtitle and the notification
         * title.
         */
        fun showNotification(context: Context, notificationText: String) {
            var bundle = Bundle()
            bundle.putBoolean("show_score_beaten_popup", true)

            val builder = GCMNotification.Builder(context)
            builder.setTitle(notificationText)
            builder.setSubtitle(notificationText)
            builder.setNotificationTitle(notificationText)
            builder.setNotificationResponseActivityClass(MainAActivity::class.java!!)
            builder.setGoogleAnalyticsEventLabel("player_message")
            builder.setBundle(bundle)
            val notification = builder.create()
            notification.show()
        }

        /**
         * There is one key per category, and the default of 0 means no sender has been recorded
         * for it.
         */
        fun getLastSenderPoints(context: Context, categoryId: Int): Long {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getLong("last_points_$categoryId", 0)
        }

        fun saveLastSenderPointsAsync(context: Context, categoryId: Int, points: Int) {
            // Widening the id to Long does not change the key, because "last_points_5" renders the
            // same from an Int or a Long.
            Thread(Runnable { saveLastSenderPoints(context, categoryId.toLong(), points) }).start()
        }

        private fun saveLastSenderPoints(context: Context, categoryId: Long, points: Int) {
            // The application context is used so the background thread does not keep an Activity
            // context alive.
            val applicationContext = context.applicationContext
            val editor = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            editor.putLong("last_points_$categoryId", points.toLong()).apply()
        }
    }
}
