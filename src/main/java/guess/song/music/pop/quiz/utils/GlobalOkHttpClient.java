/*
 * Holds one OkHttp client, built once for the enum constant with HTTP logging off, and issues
 * plain GET requests on it either asynchronously or blocking. Asynchronous calls go through
 * MainCallback, which hands the response to the caller's callback and then closes its body.
 */
package guess.song.music.pop.quiz.utils;

import com.veldazo.mobile.tools.net.OkHttpClientForGarbeVikDomainFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public enum GlobalOkHttpClient {
    INSTANCE;

    public final OkHttpClient client;

    private GlobalOkHttpClient() {
        client = OkHttpClientForGarbeVikDomainFactory.getClient(HttpLoggingInterceptor.Level.NONE);
    }

    public void enqueueNewCall(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new MainCallback(callback));
    }

    /**
     * Blocks the calling thread, and the caller owns the returned Response and must close it,
     * because no wrapper does it here.
     */
    public Response executeNewCall(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }

    private static class MainCallback implements Callback {
        final Callback baseCallback;

        public MainCallback(Callback baseCallback) {
            this.baseCallback = baseCallback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (baseCallback != null) {
                baseCallback.onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if (baseCallback != null) {
                try {
                    // An IOException from the delegate is printed and swallowed, so the body close
                    // below still runs.
                    baseCallback.onResponse(call, response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //zamykanie polaczenia
            try {
                // The body is closed as soon as the delegate returns, so a delegate must finish
                // reading it inside onResponse and not keep it for later.
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
