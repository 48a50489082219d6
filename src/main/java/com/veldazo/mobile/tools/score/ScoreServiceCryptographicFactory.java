/*
 * Caches score services so that every caller asking with the same preferences name shares one
 * instance for the rest of the process.
 */
package com.veldazo.mobile.tools.score;

import android.content.Context;

import com.veldazo.mobile.tools.PreferencesName;

import java.util.HashMap;
import java.util.Map;

public class ScoreServiceCryptographicFactory {
    /**
     * Keyed by the enum constant's name. It is a plain HashMap, read and written only inside the
     * synchronized getInstance.
     */
    private static final Map<String, ScoreService> instances = new HashMap<>();

    /**
     * One ScoreServiceCryptographicImpl per preferences name, built from the application context.
     */
    public static synchronized ScoreService getInstance(Context context, PreferencesName preferencesName) {
        ScoreService scoreService = instances.get(preferencesName.name());
        if (scoreService == null) {
            scoreService = new ScoreServiceCryptographicImpl(context.getApplicationContext(), preferencesName);
            instances.put(preferencesName.name(), scoreService);
        }
        return scoreService;
    }
}
