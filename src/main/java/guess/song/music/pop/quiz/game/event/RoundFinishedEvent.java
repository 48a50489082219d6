/*
 * Mutable carrier for the results of one finished round, filled through setters after it is
 * constructed with a fixed game type. RoundFinishedEventHandler reads the category name, the
 * points, the two song counts and the type, and folds them into GameState. That handler does not
 * read the remaining values.
 */
package guess.song.music.pop.quiz.game.event;

import java.util.ArrayList;
import java.util.List;

public class RoundFinishedEvent {
    /**
     * Type codes for the constructor; the round-finished handler treats only MULTI_PLYER
     * specially, so any other value counts as an ordinary game.
     */
    public static final int SINGLE_PLAYER = 1;
    public static final int MULTI_PLYER = 2;

    private String categoryName;
    /**
     * Points from this round only; the handler adds them to the category's running sum.
     */
    private int pointsInLastRound;
    /**
     * Overall total after the round, not an increment: the handler stores it as GameState's total
     * unchanged.
     */
    private int totalPoints;
    private int songGuessedInRound;
    private int songGuessedInRowInRound;
    private final int type;
    /**
     * Stored on its own; nothing in this class computes it from correctSongsAnswerTime.
     */
    private float correctAnswersAvgTime;
    /**
     * Starts empty so addCorrectAnswerTime works without a setter call; setCorrectSongsAnswerTime
     * swaps in the list that later adds append to.
     */
    private List<Float> correctSongsAnswerTime = new ArrayList<>();
    private int coinsGainedInLastRound;
    private int categoryId;

    public RoundFinishedEvent(int type) {
        this.type = type;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getPointsInLastRound() {
        return pointsInLastRound;
    }

    public void setPointsInLastRound(int pointsInLastRound) {
        this.pointsInLastRound = pointsInLastRound;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getSongGuessedInRound() {
        return songGuessedInRound;
    }

    public void setSongGuessedInRound(int songGuessedInRound) {
        this.songGuessedInRound = songGuessedInRound;
    }

    public int getSongGuessedInRowInRound() {
        return songGuessedInRowInRound;
    }

    public void setSongGuessedInRowInRound(int songGuessedInRowInRound) {
        this.songGuessedInRowInRound = songGuessedInRowInRound;
    }

    public int getType() {
        return type;
    }

    public float getCorrectAnswersAvgTime() {
        return correctAnswersAvgTime;
    }

    public void setCorrectAnswersAvgTime(float correctAnswersAvgTime) {
        this.correctAnswersAvgTime = correctAnswersAvgTime;
    }

    public List<Float> getCorrectSongsAnswerTime() {
        return correctSongsAnswerTime;
    }

    public void setCorrectSongsAnswerTime(List<Float> correctSongsAnswerTime) {
        this.correctSongsAnswerTime = correctSongsAnswerTime;
    }

    public void addCorrectAnswerTime(float time) {
        correctSongsAnswerTime.add(time);
    }

    public int getCoinsGainedInLastRound() {
        return coinsGainedInLastRound;
    }

    public void setCoinsGainedInLastRound(int coinsGainedInLastRound) {
        this.coinsGainedInLastRound = coinsGainedInLastRound;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
}
