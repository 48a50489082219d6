/*
 * Holds the challenges of the current category and level, chooses which ones apply, and turns
 * finished rounds into challenge progress. loadChallenges must run first: it takes stored or newly
 * drawn positions into a level's pool, fills the list with those shared challenge objects and
 * loads their saved state. updateState then advances each locked challenge, saves it, reports new
 * unlocks to analytics, and sets whether enough are unlocked to reach the next level. Chosen
 * positions and challenge progress share one preferences file.
 */
package guess.song.music.pop.quiz.challange;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.crash.BugsService;
import com.veldazo.mobile.tools.google.analytics.AnalyticsUtils;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;
import guess.song.music.pop.quiz.service.CategoryServiceNew;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChallengeManager {

    private final Context context;
    private final List<Challenge> challenges;
    /**
     * Result of the last updateState, read through hasReachedNextLevel.
     */
    private boolean hasReachedNextLevel;

    private int categoryId;
    private int categoryLevel;
    /**
     * Level minus one; selects the pool and the required unlock count.
     */
    private int index;
    /**
     * Guards updateState and getChallenges against use before loadChallenges.
     */
    private boolean loadChallengesCalled;

    public ChallengeManager(final Context context) {
        this.context = context.getApplicationContext();
        challenges = new ArrayList<>();
    }

    public void updateState(final RoundFinishedEvent event) {
        if (!loadChallengesCalled) throw new IllegalStateException("you did not call setCategoryIdAndLevel()");

        // Past the last configured level there is no required count, so no progress is recorded
        // and the flag stays false.
        if (index >= ChallengeGroupsConfig.values().length) {
            hasReachedNextLevel = false;
            return;
        }

        // counts challenges that were already unlocked as well as those unlocked now
        int noOfUnlockedChallengesInLevel = 0;
        for (final Challenge challange: challenges) {
            // Already unlocked challenges are only counted; locked ones get the round applied and
            // are saved before being checked again.
            if(!challange.isUnlocked()) {
                challange.updateSteps(event);
                challange.saveState(context, categoryId, categoryLevel);

                if (challange.isUnlocked()) {
                    // Fires only on the round that unlocks the challenge, with the number of
                    // updates it took.
                    AnalyticsUtils.INSTANCE.fireEvent(context, "challenge", "completed", challange.getGADesc(), (long) challange.getUpdatesCount());
                } else {
                    continue;
                }
            }

            noOfUnlockedChallengesInLevel++;
        }

        // For example, with a required count of 2, one earlier unlock plus one new unlock sets the
        // flag.
        hasReachedNextLevel = noOfUnlockedChallengesInLevel >= ChallengeGroupsConfig.values()[index].noOfChallengesInLevel;
    }

    public boolean hasReachedNextLevel() {
        return hasReachedNextLevel;
    }

    /**
     * Positions and the list are rebuilt only when the category or level changes; saved state is
     * reloaded on every call.
     */
    public void loadChallenges(final int categoryId, final int categoryLevel, final boolean isSpecialCategory) {
        loadChallengesCalled = true;
        if(categoryId != this.categoryId || this.categoryLevel != categoryLevel){
            // Past the maximum level, the previous list is kept, and its state is loaded below
            // under the previous category and level.
            if(categoryLevel-1<CategoryServiceNew.INSTANCE.getMaxLevelsInCategory(isSpecialCategory)){
                this.categoryId = categoryId;
                this.categoryLevel = categoryLevel;
                // Level 1 maps to index 0, the first pool entry.
                this.index = categoryLevel-1;

                final List<Integer> challengesPosition = getCategoryLevelChallengesPositions();
                challenges.clear();
                final ChallengeGroup challengeGroupsConfig = getChallengeGroupsConfig(isSpecialCategory);

                for(int i : challengesPosition) {
                    challenges.add(challengeGroupsConfig.getChallenges()[i]);
                }
            }
        }

        for (Challenge challenge : challenges) {
            challenge.loadState(context, this.categoryId, this.categoryLevel);
        }
    }

    /**
     * Clamps the index to the last entry, so a level beyond the pool reuses the final pool.
     */
    private ChallengeGroup getChallengeGroupsConfig(final boolean isSpecialCategory) {
        if (!isSpecialCategory) {
            final int index = Math.min(this.index, ChallengeGroupsConfig.values().length - 1);
            return ChallengeGroupsConfig.values()[index];

        } else {
            final int index = Math.min(this.index, ChallengeGroupsForSpecialCategoryConfig.values().length - 1);
            return ChallengeGroupsForSpecialCategoryConfig.values()[index];
        }
    }

    public List<Challenge> getChallenges() {
        if(!loadChallengesCalled) throw new IllegalStateException("you didn't call loadChallenges()");

        return challenges;
    }


    /**
     * Returns saved positions for the current category and level, topping them up by drawing when
     * fewer than required are stored.
     */
    private List<Integer> getCategoryLevelChallengesPositions() {

        ArrayList<Integer> outIntList = new ArrayList<Integer>();
        String prefsString = getChallengesPositionsForCategoryAndLevel();

        if("".equals(prefsString)){
            return drawAndSaveChallengesPositions(outIntList);
        } else {
            List<Integer> intList = new ArrayList<Integer>();

            // Split drops trailing empty strings, so the stored "2,0," parses to [2, 0];
            // unparsable parts are reported and skipped.
            final String[] split = prefsString.split(",");
            for (final String s : split) {
                try {
                    intList.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    BugsService.INSTANCE.sendEvent("caught exception in getCategoryLevelChallengesPositions  " + s);
                    Log.e("GTS", "couldnt parse to integer " + s);
                }
            }

            // Beyond the configured levels any stored list is used as is.
            if(index >= ChallengeGroupsConfig.values().length || ChallengeGroupsConfig.values()[index].noOfChallengesInLevel <= intList.size()){
                return intList;
            } else {
                return drawAndSaveChallengesPositions(intList);
            }
        }
    }

    private List<Integer> drawAndSaveChallengesPositions(List<Integer> outIntList) {
        if(index < ChallengeGroupsConfig.values().length) {
            //wylosuj wyzwania
            Random r = new Random();
            // For example, with 2 required and [1] stored, one more position other than 1 is drawn
            // from 0, 1 or 2, and both are saved as a comma-terminated list.
            final int missingChallenges = ChallengeGroupsConfig.values()[index].noOfChallengesInLevel - outIntList.size();
            final int noOfChallengsInLevel = ChallengeGroupsConfig.values()[index].challenges.length;
            String prefString = "";
            for (final int pos : outIntList) {
                prefString += pos + ",";
            }

            for (int i = 0; i < missingChallenges; i++) {
                int randVal = r.nextInt(noOfChallengsInLevel);
                // Redraws until the position is new, so the list never holds duplicates.
                while (outIntList.contains(randVal)) {
                    randVal = r.nextInt(noOfChallengsInLevel);
                }

                outIntList.add(randVal);
                prefString += randVal + ",";
            }

            saveChallengesPositionsForCategoryAndLevel(prefString);
        }

        return outIntList;
    }

    private void saveChallengesPositionsForCategoryAndLevel(String prefString) {
        context.getSharedPreferences("ChallengeManagerConfig", Context.MODE_PRIVATE)
            .edit()
            .putString("categoryLevelChallenges" + categoryId + "," + categoryLevel, prefString)
            .apply();
    }

    private String getChallengesPositionsForCategoryAndLevel() {
        // An empty string means nothing has been drawn yet for this category and level.
        return context.getSharedPreferences("ChallengeManagerConfig", Context.MODE_PRIVATE)
                .getString("categoryLevelChallenges" + categoryId + "," + categoryLevel, "");
    }
}
