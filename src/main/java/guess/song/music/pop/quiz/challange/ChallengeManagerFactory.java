/*
 * Lazily creates one shared ChallengeManager on the first call; later calls return it and ignore
 * their context.
 */
package guess.song.music.pop.quiz.challange;

import android.content.Context;

public class ChallengeManagerFactory {
    private static ChallengeManager instance;

    public static ChallengeManager getInstance(final Context context){
        if(instance == null) {
            instance = new ChallengeManager(context);
        }

        return instance;
    }
}
