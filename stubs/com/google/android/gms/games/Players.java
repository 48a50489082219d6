// Stand-in for Google Play Games services (com.google.android.gms.games.Players).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    private final Player currentPlayer = new Player();

    Players() {
    }

    /** The signed-in player, or null while the client is not connected. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? currentPlayer : null;
    }
}
