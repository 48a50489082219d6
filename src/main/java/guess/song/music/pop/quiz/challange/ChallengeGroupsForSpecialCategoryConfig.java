/*
 * Challenge pools for special categories, chosen by level minus one and clamped to the last entry
 * once levels run past it. How many positions are drawn and how many must be unlocked are read
 * from ChallengeGroupsConfig at the same index.
 */
package guess.song.music.pop.quiz.challange;

import guess.song.music.pop.quiz.challange.impl.GetNCoinsTotalChallenge;
import guess.song.music.pop.quiz.challange.impl.GuessNSongsInEachUnderMSecondsChallenge;
import guess.song.music.pop.quiz.challange.impl.GuessNSongsTotalChallenge;
import guess.song.music.pop.quiz.challange.impl.PlayCategoryNDaysInRow;
import guess.song.music.pop.quiz.challange.impl.PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge;

public enum ChallengeGroupsForSpecialCategoryConfig implements ChallengeGroup {
    LEVEL_1(2,
            new GuessNSongsTotalChallenge(40),
            new PlayNRoundsAndScoreMAtLeastMPointsInEachChallenge(3, 1400),
            new PlayCategoryNDaysInRow(2)),
    LEVEL_2(2,
            new GetNCoinsTotalChallenge(250),
            new PlayCategoryNDaysInRow(3),
            new GuessNSongsInEachUnderMSecondsChallenge(7, 2.5f));

    final Challenge[] challenges;

    /**
     * The count argument is not kept; only the challenge array is stored.
     */
    ChallengeGroupsForSpecialCategoryConfig(final int noOfChallengesInLevel, final Challenge... challenges) {
        this.challenges = challenges;
    }

    @Override
    public Challenge[] getChallenges() {
        return challenges;
    }
}
