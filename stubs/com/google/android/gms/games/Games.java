// Stand-in for Google Play Games services (com.google.android.gms.games.Games): the entry points a client uses.
package com.google.android.gms.games;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);
    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();

    private Games() {
    }
}
