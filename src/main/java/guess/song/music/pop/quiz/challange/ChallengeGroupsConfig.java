/*
 * Per-level challenge pools for regular categories, looked up by position, so level n uses entry
 * n-1. Each entry holds three challenge instances shared by every category, plus how many of them
 * ChallengeManager draws at random and needs unlocked for the level.
 */
package guess.song.music.pop.quiz.challange;

import guess.song.music.pop.quiz.challange.impl.GetNCoinsTotalChallenge;
import guess.song.music.pop.quiz.challange.impl.GuessNSongInRowChallenge;
import guess.song.music.pop.quiz.challange.impl.GuessNSongsInEachUnderMSecondsChallenge;
import guess.song.music.pop.quiz.challange.impl.GuessNSongsTotalChallenge;
import guess.song.music.pop.quiz.challange.impl.PlayCategoryNDaysInRow;
import guess.song.music.pop.quiz.challange.impl.PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge;
import guess.song.music.pop.quiz.challange.impl.ScoreNPointsInSingleRoundChallenge;
import guess.song.music.pop.quiz.challange.impl.ScoreNPointsTotalChallenge;

public enum  ChallengeGroupsConfig implements ChallengeGroup {
    /**
     * Each level offers three challenges, of which two are drawn and two must be completed.
     */
    LEVEL_1(2,
            new ScoreNPointsInSingleRoundChallenge(400),
            new ScoreNPointsTotalChallenge(800),
            new GuessNSongsTotalChallenge(8)),
    LEVEL_2(2,
            new ScoreNPointsTotalChallenge(3500),
            new GuessNSongInRowChallenge(4),
            new GetNCoinsTotalChallenge(45)),
    LEVEL_3(2,
            new GuessNSongsTotalChallenge(40),
            new PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge(3, 1400),
            new PlayCategoryNDaysInRow(2)),
    LEVEL_4(2,
            new GetNCoinsTotalChallenge(220),
            new PlayCategoryNDaysInRow(3),
            new GuessNSongsInEachUnderMSecondsChallenge(6, 3f));



    /**
     * The same objects serve every category; each one's per-category state is swapped in through
     * loadState.
     */
    final Challenge[] challenges;
    /**
     * ChallengeManager also reads this as the draw and unlock count for special categories at the
     * same index.
     */
    final int noOfChallengesInLevel;

    ChallengeGroupsConfig(final int noOfChallengesInLevel, final Challenge... challenges) {
        this.challenges = challenges;
        this.noOfChallengesInLevel = noOfChallengesInLevel;
    }

    public Challenge[] getChallenges(){
        return challenges;
    }
}
