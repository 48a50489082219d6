/*
 * Stores best level scores, running group sums and a grand total through a CryptoService shared
 * per preferences name. Keys are "group_level" for a score, "g_group" for a group sum, "total" for
 * the total, and "ans_group_level" for a submitted flag. The first submission adds the full score,
 * and later ones add only the improvement, so the sums move in step with the stored bests.
 */
package com.veldazo.mobile.tools.score;

import android.content.Context;

import com.veldazo.mobile.tools.PreferencesName;
import com.veldazo.mobile.tools.crypto.CryptoService;
import com.veldazo.mobile.tools.crypto.CryptoServiceFactory;

public class ScoreServiceCryptographicImpl implements ScoreService {

    private CryptoService cryptoService;

    public ScoreServiceCryptographicImpl(Context context, PreferencesName preferencesName) {
        // The enum constant's name selects the CryptoService, so services built with the same
        // PreferencesName share stored data.
        this.cryptoService = CryptoServiceFactory.getInstance(context, preferencesName.name());
    }

    @Override
    public int getScore(int group, int level) {
        // Group and level become decimal strings, so getScore(2, 10) reads the key "2_10".
        return getScore(String.valueOf(group), String.valueOf(level));
    }

    public int getScore(String group, String level) {
        return cryptoService.getIntData(group + "_" + level, 0);
    }

    @Override
    public boolean submitLevelScoreIfItsBetter(int group, int level, int score) {
        return submitLevelScoreIfItsBetter(String.valueOf(group), String.valueOf(level), score);
    }

    public boolean submitLevelScoreIfItsBetter(String group, String level, int score) {
        boolean submitted = true;

        // The flag, not a nonzero stored score, marks a first submission, so a first score of 0
        // still counts and later scores are compared against it.
        boolean wasLevelSubmitted = wasLevelSubmitted(group, level);
        if(!wasLevelSubmitted) {
            setLevelScore(group, level, score);
            addToGroupScore(group, score);
            addToTotalScore(score);
            setLevelSubmit(group, level);
        } else {
            int currentScore = getScore(group, level);
            // With 40 stored and a new score of 55, the difference of 15 is added to the group sum
            // and the total, and the method returns true. A tie or a lower score writes nothing
            // and returns false.
            if(score > currentScore) {
                int diff = score - currentScore;
                setLevelScore(group, level, score);
                addToGroupScore(group, diff);
                addToTotalScore(diff);
                setLevelSubmit(group, level);
            } else {
                submitted = false;
            }
        }
        return submitted;
    }

    private void setLevelSubmit(String group, String level) {
        cryptoService.putBooleanData("ans_" + group + "_" + level, true);
    }

    public boolean wasLevelSubmitted(String group, String level) {
        return cryptoService.getBooleanData("ans_" + group + "_" + level, false);
    }

    @Override
    public int getGroupScore(String group) {
        return cryptoService.getIntData("g_" + group, 0);
    }

    private void setLevelScore(String group, String level, int score) {
        cryptoService.putIntData(group + "_" + level, score);
    }

    private void addToGroupScore(String group, int score) {
        int previousScore = cryptoService.getIntData("g_" + group, 0);
        int newScore = previousScore + score;
        cryptoService.putIntData("g_" + group, newScore);
    }

    private void addToTotalScore(int score) {
        int previousScore = cryptoService.getIntData("total", 0);
        int newScore = previousScore + score;
        cryptoService.putIntData("total", newScore);
    }

    public boolean isAvailable() {
        return cryptoService.isAvailable();
    }
}
