package com.veldazo.mobile.tools.net;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * OkHttp clients for the game's own servers. All share one connection pool and dispatcher; each
 * logs at the given level.
 */
public class OkHttpClientForGarbeVikDomainFactory {

    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient getClient(HttpLoggingInterceptor.Level level) {
        return getClient(null, level);
    }

    /**
     * The given interceptor (may be null) runs before the logging one, so the log shows the
     * request as it is sent.
     */
    public static OkHttpClient getClient(Interceptor interceptor, HttpLoggingInterceptor.Level level) {
        OkHttpClient.Builder builder = BASE_CLIENT.newBuilder();
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(level);
        builder.addInterceptor(loggingInterceptor);
        return builder.build();
    }
}
