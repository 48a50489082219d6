/*
 * Turns Mint crash reporting on for a random share of inits. init draws seed uniformly from [0,
 * max), where max is the stored "seed" preference (default 1). The Mint session starts only when
 * seed is 0, and each log method checks the same condition. init also fetches a new seed value
 * from a remote endpoint and hands it, with the preferences, to SeedCallback. The current draw has
 * already used the stored value.
 */
package com.veldazo.mobile.tools.misc;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.settings.Preferences;
import com.veldazo.mobile.tools.settings.SettingsStore;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class BugsenseService {

    static final String logTag = "AndroidTools " + BugsenseService.class.getSimpleName();
    public static final BugsenseService instance = new BugsenseService();

    /**
     * Defaults to 0 before init runs, so the log methods call Mint even if init was never called.
     */
    private int seed;

    private BugsenseService() {
    }

    public void init(Context context, String bugsenseApiKey) {
        Retrofit retrofit;
        Api restApi;

        retrofit = new Retrofit.Builder()
                .baseUrl("https://storage.example/bugsense-seed/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        restApi = retrofit.create(Api.class);

        final Preferences preferences = SettingsStore.get(context, "bugsense");
        final int max = preferences.getInt("seed", 1);
        // With max 10, seed is 0 to 9, so about one init in ten reports. With the default 1, seed
        // is always 0. nextInt throws if max is 0 or less.
        seed = new Random().nextInt(max);

        Log.d(logTag, "seed=" + seed + " " + max);

        final SeedCallback seedCallback = new SeedCallback(this, preferences);
        restApi.getSeed().enqueue(seedCallback);

        if (seed == 0) {
            Mint.initAndStartSession(context, bugsenseApiKey);
            Log.d(logTag, "bugsense initialized");
        } else {
            Log.d(logTag, "bugsense NOT initialized");
        }
    }

    public void logExceptionMessage(String message, String exceptionString, Exception e) {
        if (seed == 0) {
            Mint.logExceptionMessage(message, exceptionString, e);
        }
    }

    public void logException(Exception e) {
        if (seed == 0) {
            Mint.logException(e);
        }
    }

    public void logExceptionMap(HashMap<String, Object> exceptionMap, Exception e) {
        if (seed == 0) {
            Mint.logExceptionMap(exceptionMap, e);
        }
    }

    public void logEvent(String event) {
        if (seed == 0) {
            Mint.logEvent(event);
        }
    }

    interface Api {
        /**
         * Relative to the base URL; Gson turns the body into an Integer.
         */
        @GET("seed")
        Call<Integer> getSeed();
    }
}
