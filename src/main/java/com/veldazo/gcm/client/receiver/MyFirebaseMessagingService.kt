/*
 * Receives Firebase messaging tokens and push messages: each non-empty new token is written off
 * the calling thread into FCMUtils' preferences under the key its getter reads, and each incoming
 * message goes to a fresh PlayerMessageHandler only when that handler accepts the message's "type"
 * value.
 */
package com.veldazo.gcm.client.receiver

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import guess.song.music.pop.quiz.fcm.PlayerMessageHandler
import org.jetbrains.anko.doAsync

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // An empty token is dropped, so the stored value keeps the previous token.
        if (token != "") {
            doAsync {
                storeRegistrationId(applicationContext, token)
            }
        }
    }

    private fun storeRegistrationId(context: Context, registrationId: String) {
        FCMUtils.getGCMPreferences(context).edit()
                .putString("registration_id", registrationId)
                .apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        val type = data?.get("type")

        val handler = PlayerMessageHandler()
        if (handler.canHandle(type)) {
            handler.handle(remoteMessage, applicationContext)
        }
    }
}
