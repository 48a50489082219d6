/*
 * Forwards each incoming push broadcast to a service whose class name is read from the app's
 * string resources, holding a wake lock while that service starts. The name is read and checked on
 * every broadcast, so a missing or misspelled resource makes onReceive throw rather than failing
 * quietly.
 */
package com.veldazo.gcm.client.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;

public class BluebirdGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    protected String getGCMIntentServiceClassName(Context context) {
        String gcmHandlerServiceClass = ResourceUtils.getStringFromResources("gcm_intent_service_class", context);

        if (TextUtils.isEmpty(gcmHandlerServiceClass))
            throw new RuntimeException("GCM Intent Service not found. Define " + "[gcm_intent_service_class]" + " in strings.xml");

        try {
            // The class is loaded without being initialized and the result is discarded; this only
            // checks that the name can be loaded, so the error names the bad class.
            Class.forName(gcmHandlerServiceClass, false, this.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Class: " + gcmHandlerServiceClass + " not found", e);
        }
        return gcmHandlerServiceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GCM-CLIENT", "onReceive");
        String screenReceiverClass = getGCMIntentServiceClassName(context);
        // Despite the variable's name, this holds the service class from
        // getGCMIntentServiceClassName, resolved inside the app's own package.
        ComponentName comp = new ComponentName(context.getPackageName(), screenReceiverClass);

		// Start the service,
		// keeping the device awake while it is launching.

        startWakefulService(context, (intent.setComponent(comp)));

        // Reports success back to whoever sent the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
