package com.veldazo.gcm.client.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veldazo.gcm.utils.PrefUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts one request and, if no exception occurs, marks the device as registered on the server.
 */
public class ServerRegistrationTask extends AsyncTask<HttpPost, Void, Boolean> {

    private HttpClient httpclient;
    private Context context;

    public ServerRegistrationTask(Context context) {
        this.context = context;

        HttpParams httpParams = new BasicHttpParams();
        // 5000 ms limits for both connecting and waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        httpclient = new DefaultHttpClient(httpParams);
    }

    @Override
    public Boolean doInBackground(HttpPost... httpRequest) {
        try {
            // Only the first request is sent. Any HTTP status counts as success, since only an
            // exception returns false.
            httpclient.execute(httpRequest[0]);
        } catch (Exception e) {
            Log.e("GCM-CLIENT", "exception in doInBackground() " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // onPostExecute runs on the main thread, so the synchronous commit is moved to a
            // background task.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    PrefUtils.setIsRegisteredOnServer(true, context);
                    return null;
                }
            }.execute((Void) null);
        }
    }
}
