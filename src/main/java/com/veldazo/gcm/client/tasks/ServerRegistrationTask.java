/*
 * Runs the registration POST on a background thread with an HTTP client used once. On a 2xx reply
 * it sets the server-registered flag from a second background task, so the preference commit stays
 * off the main thread.
 */
package com.veldazo.gcm.client.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veldazo.gcm.utils.PrefUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts one request and, if the server accepts it, marks the device as registered on the server.
 */
public class ServerRegistrationTask extends AsyncTask<HttpPost, Void, Boolean> {

    private HttpClient httpclient;
    private Context context;

    public ServerRegistrationTask(Context context) {
        this.context = context;

        HttpParams httpParams = new BasicHttpParams();
        // Both connecting and reading time out after 5000 ms, so an unreachable or silent server
        // ends the task with false.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        httpclient = new DefaultHttpClient(httpParams);
    }

    @Override
    public Boolean doInBackground(HttpPost... httpRequest) {
        try {
            // Only the first request is sent. Only a 2xx HTTP status counts as success.
            HttpResponse response = httpclient.execute(httpRequest[0]);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Reading out the body releases the connection before the client is shut down.
                entity.consumeContent();
            }
            if (status < 200 || status >= 300) {
                Log.e("GCM-CLIENT", "server returned status " + status);
                return false;
            }
        } catch (Exception e) {
            Log.e("GCM-CLIENT", "exception in doInBackground() " + e.getMessage(), e);
            return false;
        } finally {
            // Shutting down in finally closes the client on every path, so each task instance
            // posts once, and OnServerRegistrarImpl creates a new task per registration.
            httpclient.getConnectionManager().shutdown();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the main thread, so the synchronous commit in PrefUtils is moved
        // to another AsyncTask. A false result leaves the flag as OnServerRegistrarImpl cleared
        // it.
        if (result) {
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
