/*
 * Posts scores to Play Games leaderboards, using the client and activity taken from a
 * BaseGamesService at construction. connectAndSubmitScore picks its path by client state: submit
 * at once, wait for a connection already under way, or ask the service to connect and submit from
 * its callback. getLeaderboardId maps a category name to a leaderboard id stored as a string
 * resource.
 */
package com.veldazo.mobile.support.google.games.leaderboards;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.veldazo.mobile.support.google.base.BaseGamesService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Leaderboard service for posting a leaderboard score
 */
public class LeaderboardService {

    BaseGamesService baseGamesService;

    private final Activity activity;

    private final GoogleApiClient googleApiClient;

    public LeaderboardService(BaseGamesService baseGamesService) {
        this.baseGamesService = baseGamesService;
        this.activity = baseGamesService.getActivity();
        this.googleApiClient = baseGamesService.getGamesClient();
    }

    public void submitScore(ResultCallback listener, String leaderboardId, long score) {
        // A null, empty or whitespace-only id is logged and dropped, and the listener is never
        // called.
        if (leaderboardId == null || "".equals(leaderboardId.trim())) {
            Log.w("L_B_Service", "score not submited - leaderboardId was null or empty");
            return;
        }
        PendingResult<Leaderboards.SubmitScoreResult> pr = Games.Leaderboards.submitScoreImmediate(googleApiClient, leaderboardId, score);
        // Without a listener the result is not observed at all.
        if (listener != null) {
            pr.setResultCallback(listener);
        }
    }

    /**
     * Submits the score, connecting first if needed.
     */
    public void connectAndSubmitScore(final String leaderboardId, final long score) {
        // check if connected already
        if (googleApiClient.isConnected()) {
            submitScore(null, leaderboardId, score);
        }
        // if in middle of connection
        else if (googleApiClient.isConnecting()) {
            // The callback unregisters itself after its first onConnected, so a later reconnect
            // does not submit the score again. Suspension is ignored, which leaves the callback
            // registered until a connection arrives.
            baseGamesService.getGamesClient().registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    submitScore(null, leaderboardId, score);
                    googleApiClient.unregisterConnectionCallbacks(this);
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
        } else {
//           zip trough a connection chain and jump back to call submitScore() when we are connected
            baseGamesService.connect(new BaseGamesService.OnConnectedListener() {
                @Override
                public void onConnected(Bundle bundle) {
                    submitScore(null, leaderboardId, score);
                }
            }, null);
        }
    }

    public String getLeaderboardId(String categoryName) {
        // Case is kept and only the five listed characters are removed; "Rock & Roll - 80's"
        // becomes "leaderboard_RockRoll80s". A null categoryName throws NullPointerException.
        String stringResourceName = "leaderboard_" + categoryName.replaceAll("'", "").replaceAll(" ", "").replaceAll("-", "").replaceAll("/", "").replaceAll("&", "");
        int idToFind = activity.getResources().getIdentifier(stringResourceName, "string", activity.getPackageName());
        // getIdentifier returns 0 when no such string exists. The empty id returned here makes
        // submitScore skip the submission.
        if (idToFind == 0) return "";
        return activity.getResources().getString(idToFind);
    }

    public void onStop() {
        baseGamesService.onStop();
    }

}
