package guess.song.music.pop.quiz.db.realm;

import io.realm.RealmConfiguration;

/**
 * The app's Realm (unlocked category ids and song play counts). Kotlin reads the field as
 * RealmDatabase.config; Kotlin and Java also call getConfig().
 */
public class RealmDatabase {

    public static final RealmConfiguration config = new RealmConfiguration.Builder().name("gts.realm").build();

    public static RealmConfiguration getConfig() {
        return config;
    }
}
