package com.veldazo.mobile.tools.score;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldazo.mobile.tools.PreferencesName;

/**
 * The old score store: plain preferences named after preferencesName, best score of a level under
 * the key group_level (the layout ScoreServiceCryptographicImpl keeps). Only read now, to move
 * the scores into the cryptographic store.
 */
public class ScoreServiceImpl {

    private final SharedPreferences preferences;

    public ScoreServiceImpl(Context context, PreferencesName preferencesName) {
        this.preferences = context.getSharedPreferences(preferencesName.name(), Context.MODE_PRIVATE);
    }

    public int getScore(int group, int level) {
        return preferences.getInt(group + "_" + level, 0);
    }
}
