/*
 * Reads scores per level and per group, and submits level scores.
 */
package com.veldazo.mobile.tools.score;

public interface ScoreService {
    int getGroupScore(String group);
    int getScore(int i, int j);
    boolean submitLevelScoreIfItsBetter(int i, int j, int score);
}
