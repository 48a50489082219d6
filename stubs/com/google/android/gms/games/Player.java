// Stand-in for Google Play Games services (com.google.android.gms.games.Player): the player has no picture.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    Player() {
    }

    public Uri getHiResImageUri() {
        return null;
    }
}
