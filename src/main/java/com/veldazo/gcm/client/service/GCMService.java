/*
 * Keeps this device's push registration id and the app version it was obtained for in the GCMPrefs
 * preferences. On a background thread, check decides whether to ask the messaging service for a
 * new id and whether to send the id to the app's server, and it skips all of this when no network
 * is up. Sending goes through OnServerRegistrarImpl, whose outcome is recorded in PrefUtils and
 * read back here on the next check. A send that failed is therefore repeated on a later run while
 * the version stays the same.
 */
package com.veldazo.gcm.client.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.veldazo.gcm.client.service.impl.OnServerRegistrarImpl;
import com.veldazo.gcm.utils.PrefUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMService
{
    public static void check(final String senderID, final Context context)
    {
        //in offline mode we can't play with GCM. Let's try to reconnect in next run maybe we will online in that time :)
        if (!isOnline(context))
            return;

        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // gcm.register is a blocking network call, which is why the whole decision
                    // runs in doInBackground.
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = getRegistrationId(context);

                    // On first run no version is stored, so the default Integer.MIN_VALUE differs
                    // from any real version code and this is true.
                    final boolean wasAppVersionChanged = wasAppVersionChanged(context);

                    final boolean isRegistered = PrefUtils.isRegisteredOnServer(context);

                    // Branch order matters. With stored id "abc", the same version and the server
                    // flag false, "abc" is sent again. With an empty stored id, a new id is
                    // fetched, stored with the version and sent, whatever the version says. With
                    // an id present and the version changed, the device registers again below.
                    // With an id present, the same version and the flag true, nothing happens.
                    if (!isRegistered && !"".equals(regid) && !wasAppVersionChanged) {
                        new OnServerRegistrarImpl().register(context, regid);
                    }
                    else if (regid.equals("")) {
                        regid = gcm.register(senderID);
                        storeRegistrationId(context, regid);
                        storeAppVersion(context);
                        new OnServerRegistrarImpl().register(context, regid);
                    }
                    else if (wasAppVersionChanged) {
                        // The version is stored before registering again, so even if register
                        // throws, the next check no longer sees a version change.
                        storeAppVersion(context);
                        // This reads the same stored id that regid already holds, and only a new
                        // id that differs from it is stored and sent to the server.
                        String previousRegId = getRegistrationId(context);
                        String newRegId = gcm.register(senderID);
                        boolean isRegIdTheSame = newRegId.equals(previousRegId);
                        if (!isRegIdTheSame) {
                            storeRegistrationId(context, newRegId);
                            new OnServerRegistrarImpl().register(context, newRegId);
                        }
                    }

                    // Any exception, including a failed register call, is logged and turns the
                    // result false, and nothing is rethrown to the caller.
                    return true;
                }
                catch (Exception ex) {
                    Log.e("gcm", ex.getMessage(), ex);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean shouldRegisterOnServer) {
            }
        };

        asyncTask.execute((Void) null);

    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Returns "" both when no id was ever stored and when an empty one was, so callers compare
        // against "" rather than null.
        if (registrationId.isEmpty()) {
            Log.d(LOCAL_TAG, "Registration not found.");
            return "";
        }

        return registrationId;
    }

    private static boolean wasAppVersionChanged(Context context) {
        // Integer.MIN_VALUE marks "never stored", and both a real version code and the 0 fallback
        // differ from it.
        int registeredVersion = getGCMPreferences(context).getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getCurrentAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d(LOCAL_TAG, "App version changed.");
            return true;
        }
        return false;
    }

    private static int getCurrentAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOCAL_TAG, "Could not get package name: " + e);
            return 0;
        }
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // commit writes synchronously, and this method is called only from inside doInBackground.
        editor.commit();
    }

    private static void storeAppVersion(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getCurrentAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // first; a network that is still connecting counts as online.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * PROPERTY_REG_ID and PROPERTY_APP_VERSION are keys inside the file named by PREFERENCES_KEY,
     * while the server-registration flag lives in a separate file kept by PrefUtils.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PREFERENCES_KEY = "GCMPrefs";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String LOCAL_TAG = "GCMService";
}
