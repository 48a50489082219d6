/*
 * Submits the player's total of best points across all categories to a Swarm leaderboard and shows
 * it. The leaderboard object arrives through a GotLeaderboardCB callback and is cached; submission
 * is gated by a "shouldSubmit" preference that starts true and is cleared after each submit, so a
 * total is sent again only after setShouldSubmitOnOpeningLeaderBoard.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.swarmconnect.SwarmLeaderboard;

import java.util.List;

import cyrotro.song.music.pop.quiz.model.Category;

public class LeaderBoardService {


    private SwarmLeaderboard leaderboard;
    private SwarmLeaderboard.GotLeaderboardCB leaderboardCB;
    private CategoryService categoryService;
    private SharedPreferences sharedPreferences;

    public LeaderBoardService(CategoryService categoryService, Context context) {
        this.categoryService = categoryService;
        sharedPreferences = context.getSharedPreferences("leaderboard", Context.MODE_PRIVATE);
    }

    /**
     * The first call only builds and returns the callback, which on receiving a non-null
     * leaderboard caches it, submits and shows it; later calls return the same callback and, once
     * a leaderboard is cached, submit and show directly.
     */
    public SwarmLeaderboard.GotLeaderboardCB showLeaderBoard() {
        if (leaderboardCB == null) {
            leaderboardCB = new SwarmLeaderboard.GotLeaderboardCB() {
                @Override
                public void gotLeaderboard(SwarmLeaderboard swarmLeaderboard) {
                    if (swarmLeaderboard != null) {
                        leaderboard = swarmLeaderboard;

                        countTotalPointsAndSubmitScore();

                        swarmLeaderboard.showLeaderboard();
                    }
                }
            };
        } else if (leaderboard != null) {
            countTotalPointsAndSubmitScore();

            leaderboard.showLeaderboard();
        }

        return leaderboardCB;
    }

    /**
     * Sums each category's stored best points, so bests of 120 and 80 give 200; getCategories may
     * download the list first.
     */
    public void countTotalPointsAndSubmitScore() {
        List<Category> categories = categoryService.getCategories();
        int totalPoints = 0;
        for (Category category : categories) {
            totalPoints += categoryService.getMaxPointsInCategory(category.getId());
        }

        final int finalTotalPoints = totalPoints;
        if (leaderboard == null) {
            SwarmLeaderboard.GotLeaderboardCB gotLeaderboardCB = new SwarmLeaderboard.GotLeaderboardCB() {
                @Override
                public void gotLeaderboard(SwarmLeaderboard swarmLeaderboard) {
                    if (swarmLeaderboard != null) {
                        leaderboard = swarmLeaderboard;
                        if (shoudSubmitOnOpeningLeaderBoard()) {
                            swarmLeaderboard.submitScore(finalTotalPoints);
                            setNotShouldSubmitOnOpeningLeaderBoard();
                        }
                    }
                }
            };
        } else {
            // Submits only while the flag is set, then clears it so the same total is not resent
            // on the next opening.
            if (shoudSubmitOnOpeningLeaderBoard() && leaderboard != null) {
                leaderboard.submitScore(finalTotalPoints);
                setNotShouldSubmitOnOpeningLeaderBoard();
            }
        }
    }

    /**
     * Treats a missing entry as true, so the first opening submits.
     */
    private boolean shoudSubmitOnOpeningLeaderBoard() {
        return sharedPreferences.getBoolean("shouldSubmit", true);
    }

    public void setShouldSubmitOnOpeningLeaderBoard() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("shouldSubmit", true);
        edit.commit();
    }

    public void setNotShouldSubmitOnOpeningLeaderBoard() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("shouldSubmit", false);
        edit.commit();
    }
}
