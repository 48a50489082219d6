/*
 * Runs each received push intent on a worker thread and offers it to every handler returned by the
 * subclass's getMessageHandlers(), choosing by the intent's "type" extra. Every matching handler
 * runs, not just the first, and a warning is logged only when none matched.
 */
package com.veldazo.gcm.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.veldazo.mobile.tools.gcm.GCMMessageHandler;

import java.util.List;

public abstract class AbstractGCMIntentService extends IntentService {

    private List<GCMMessageHandler> messageHandlers;

    public AbstractGCMIntentService() {
        super("GcmIntentService");

        // This is called from the base constructor, before the subclass's field initializers run,
        // so implementations cannot rely on their own instance fields. If it returns null,
        // onHandleIntent throws NullPointerException when it loops.
        messageHandlers = getMessageHandlers();

        if (messageHandlers == null || messageHandlers.isEmpty()) {
            Log.w("GCM-CLIENT", "No gcm handlers defined!");
        }
    }

    protected abstract List<GCMMessageHandler> getMessageHandlers();

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean handled = false;
        String type = intent.getStringExtra("type");

        Log.d("GCM-CLIENT", "received message with type - " + type);

        for (GCMMessageHandler handler : messageHandlers) {
            if (handler.canHandle(type)) {
                handler.handle(intent, getApplicationContext());
                handled = true;
            }
        }
        if (!handled) {
            Log.w("GCM-CLIENT", "MessageType: " + type + " hasn't been handled by any handler!");
        }
    }
}
