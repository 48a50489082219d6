/*
 * Sends a push registration id to the app's server as a UTF-8 form POST carrying the package name,
 * a device id and the device's country. It first clears the stored registered flag, so that only a
 * successful reply handled by ServerRegistrationTask sets the flag again.
 */
package com.veldazo.gcm.client.service.impl;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.veldazo.gcm.client.tasks.ServerRegistrationTask;
import com.veldazo.gcm.utils.PrefUtils;
import com.veldazo.mobile.tools.commonutils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class OnServerRegistrarImpl {

    public void register(Context context, String registrationId) {
        // Cleared before sending, so a failed or unanswered request leaves the device marked
        // unregistered and GCMService sends the id again on a later check.
        PrefUtils.setIsRegisteredOnServer(false, context);

        String url = getDeviceRegistrationAddress(context);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This is the English name of the default locale's country, for example "Germany" for
        // de_DE, and it is empty when the locale has no country.
        String country = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);

        HttpPost httpRequest = new HttpPost(url);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("appPackage", context.getPackageName()));
        String deviceId = tm.getDeviceId();
        // Falls back to an installation-based id when the telephony id is null or empty.
        if (TextUtils.isEmpty(deviceId))
            deviceId = DeviceUtils.getDeviceIdBasedOnInstallation(context);
        nvps.add(new BasicNameValuePair("deviceId", deviceId));
        nvps.add(new BasicNameValuePair("regId", registrationId));
        nvps.add(new BasicNameValuePair("country", country));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            // After this error the request is still executed, without a body.
            Log.e("OnServerRegistrarImpl", "exception in register() - registrationId=" + registrationId + "; url=" + url, e);
        }

        new ServerRegistrationTask(context).execute(httpRequest);
    }

    private String getDeviceRegistrationAddress(Context context) {
        String res_id_name = "registration_url";
        String something = "string";
        // The URL is looked up by name at runtime. The app must define a string resource named
        // registration_url; otherwise id is 0 and getString throws Resources.NotFoundException.
        int id = context.getResources().getIdentifier(res_id_name, something, context.getPackageName());
        return context.getString(id);
    }

}
