package com.veldazo.mobile.leaderboards.domain;

/**
 * The server's answer to a position query: {"position": n}.
 */
public class PositionInLeaderboard {

    private int position;

    public int getPosition() {
        return position;
    }
}
