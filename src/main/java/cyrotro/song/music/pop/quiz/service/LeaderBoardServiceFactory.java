/*
 * Keeps one shared LeaderBoardService built from the first call's arguments; the category service
 * and context passed on later calls are ignored.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;

public class LeaderBoardServiceFactory {

    private static LeaderBoardService leaderBoardService = null;

    public static LeaderBoardService getInstance(CategoryService categoryService, Context context) {
        if (leaderBoardService == null) {
            leaderBoardService = new LeaderBoardService(categoryService, context);
        }
        return leaderBoardService;
    }
}
