/*
 * The setters store values unchanged, so getName and getPictureUrl return them still encoded, and
 * decoding is left to the reader.
 */
package com.veldazo.mobile.leaderboards.domain;

/**
 * One row of a leaderboard. The server sends name and pictureUrl URL-encoded.
 */
public class LeaderboardScore {

    /**
     * Plain int score, 0 until set.
     */
    private int score;
    private String name;
    private String pictureUrl;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
