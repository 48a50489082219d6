/*
 * A serializable bundle of one finished round's results: the answer history, points, combos,
 * category, coins and number of songs guessed. It derives the average answer time from the
 * history.
 */
package guess.song.music.pop.quiz.model;

import java.io.Serializable;
import java.util.List;

public class ResultActivityExtras implements Serializable
{
    private List<HistoryAnswer> historyAnswers;
    private int points;
    private int combos;
    private int categoryId;
    private int coints;
    private Category category;
    private int songGuessed;

    public List<HistoryAnswer> getHistoryAnswers()
    {
        return historyAnswers;
    }

    public void setHistoryAnswers( List<HistoryAnswer> historyAnswers )
    {
        this.historyAnswers = historyAnswers;
    }

    /**
     * Averages the time over correct answers only. For example, correct answers at 2.0 and 4.0
     * plus one wrong answer give 3.0; no correct answers give 0. historyAnswers must be set first.
     */
    public float getAvgTime()
    {
        int guessed = 0;
        float sumTime = 0;
        for ( HistoryAnswer answer : historyAnswers )
        {
            if ( answer.isAnswerCorrect() )
            {
                guessed += 1;
                sumTime += answer.getTime();
            }
        }
        return guessed > 0 ? sumTime / (float) guessed : 0;
    }

    public int getPoints()
    {
        return points;
    }

    public void setPoints( int points )
    {
        this.points = points;
    }

    public int getCombos()
    {
        return combos;
    }

    public void setCombos( int combos )
    {
        this.combos = combos;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
    }

    public int getCoints()
    {
        return coints;
    }

    public void setCoints( int coints )
    {
        this.coints = coints;
    }

    public Category getCategory()
    {
        return category;
    }

    public void setCategory( Category category )
    {
        this.category = category;
    }

    /**
     * Needs category to be set, since it calls getName on it.
     */
    @Override
    public String toString()
    {
        return "ResultActivityExtras{" +
               "historyAnswers=" + historyAnswers +
               ", categoryName='" + category.getName() + '\'' +
               '}';
    }

    public int getSongGuessed()
    {
        return songGuessed;
    }

    public void setSongGuessed( int songGuessed )
    {
        this.songGuessed = songGuessed;
    }
}
