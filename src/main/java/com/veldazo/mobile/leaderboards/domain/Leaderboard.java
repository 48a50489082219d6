package com.veldazo.mobile.leaderboards.domain;

/**
 * An entry of the server's getLeaderboards list; the app reads none of its fields.
 */
public class Leaderboard {
}
