/*
 * Handles push messages of type "notification" by copying the intent's string extras into a
 * GCMNotification and showing it.
 */
package com.veldazo.gcm.client.receiver;

import android.content.Context;
import android.content.Intent;

import com.veldazo.mobile.tools.gcm.GCMMessageHandler;

public class NotificationMessageHandler implements GCMMessageHandler {

	@Override
	public boolean canHandle(String messageType) {
		// Matching is exact and case-sensitive, and a null type gives false because equals is
		// called on the literal.
		return "notification".equals(messageType);
	}

	@Override
	public void handle(Intent intent, Context context) {
		// Extras absent from the intent arrive as null, and the analytics label is fixed at
		// "server_message".
		GCMNotification notification = new GCMNotification.Builder(context) 
				.setTitle(intent.getStringExtra("title"))
				.setSubtitle(intent.getStringExtra("subtitle"))
				.setNotificationTitle(intent.getStringExtra("notificationTitle"))
				.setExtraData(intent.getStringExtra("extraData"))
				.setGoogleAnalyticsEventLabel("server_message")
				.create();
		notification.show();
	}

}
