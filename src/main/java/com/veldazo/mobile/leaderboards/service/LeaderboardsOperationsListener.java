/*
 * Callbacks for leaderboard loads: one for each result kind (entry count, list of scores,
 * position) and one for any error.
 */
package com.veldazo.mobile.leaderboards.service;

import com.veldazo.mobile.leaderboards.domain.LeaderboardScore;
import com.veldazo.mobile.leaderboards.domain.PositionInLeaderboard;

import java.util.List;

public interface LeaderboardsOperationsListener {
  void onErrorOcurred();
  
  void onLeaderboardCountLoaded(Long count);
  
  void onLeaderboardScoresLoaded(List<LeaderboardScore> scores);
  
  void onPositionInLeaderboardLoaded(PositionInLeaderboard position);
}
