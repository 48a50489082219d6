/*
 * Carries the results of a finished round as one Serializable object: the answer history, category
 * name and id, points, combo count and coins, with an average time that the getter derives from
 * the history.
 */
package cyrotro.song.music.pop.quiz.model;

import java.io.Serializable;
import java.util.List;

import guess.song.music.pop.quiz.model.HistoryAnswer;

public class ResultActivityExtras implements Serializable {

    /**
     * Must be set before getAvgTime is called, because that method iterates it without a null
     * check.
     */
    private List<HistoryAnswer> historyAnswers;
    private String categoryName;
    private float avgTime;
    private int points;
    private int combos;
    private int categoryId;
    private int coints;

    public List<HistoryAnswer> getHistoryAnswers() {
        return historyAnswers;
    }

    public void setHistoryAnswers(List<HistoryAnswer> historyAnswers) {
        this.historyAnswers = historyAnswers;
    }


    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Averages time over correct answers only and ignores the avgTime field set below; correct
     * answers of 2.0 and 4.0 plus one wrong answer give 3.0, and no correct answers give 0 instead
     * of a division by zero.
     */
    public float getAvgTime() {
        float sumTime = 0.0f;
        int correctSongsCount = 0;
        for (HistoryAnswer historyAnswer : historyAnswers) {
            if (historyAnswer.isAnswerCorrect()) {
                correctSongsCount++;
                sumTime += historyAnswer.getTime();
            }
        }
        return correctSongsCount > 0 ? sumTime / correctSongsCount : 0.0f;
    }

    public void setAvgTime(float avgTime) {
        this.avgTime = avgTime;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getCombos() {
        return combos;
    }

    public void setCombos(int combos) {
        this.combos = combos;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCoints() {
        return coints;
    }

    public void setCoints(int coints) {
        this.coints = coints;
    }

    /**
     * Prints only the history and the category name.
     */
    @Override
    public String toString() {
        return "ResultActivityExtras{" +
                "historyAnswers=" + historyAnswers +
                ", categoryName='" + categoryName + '\'' +
                '}';
    }
}
