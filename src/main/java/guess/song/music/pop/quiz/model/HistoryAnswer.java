/*
 * A serializable record of one quiz answer: the song's artist and title, whether the answer was
 * correct, the points, the answer time as a number and as display text, and a song id.
 * ResultActivityExtras averages the numeric time over the correct answers.
 */
package guess.song.music.pop.quiz.model;

import java.io.Serializable;

public class HistoryAnswer implements Serializable
{
    private String artist;
    private String title;
    private boolean answerCorrect;
    private int points;
    private String timeStr;
    /**
     * Numeric answer time, summed over correct answers only by ResultActivityExtras.getAvgTime.
     * timeStr is its separately stored display text.
     */
    private float time;
    private String amazonId;

    public String getArtist()
    {
        return artist;
    }

    public void setArtist( String artist )
    {
        this.artist = artist;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public boolean isAnswerCorrect()
    {
        return answerCorrect;
    }

    public void setAnswerCorrect( boolean answerCorrect )
    {
        this.answerCorrect = answerCorrect;
    }

    public int getPoints()
    {
        return points;
    }

    public void setPoints( int points )
    {
        this.points = points;
    }

    public String getTimeStr()
    {
        return timeStr;
    }

    public void setTimeStr( String timeStr )
    {
        this.timeStr = timeStr;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public String getAmazonId()
    {
        return amazonId;
    }

    public void setAmazonId( String amazonId )
    {
        this.amazonId = amazonId;
    }

    /**
     * Leaves out the numeric time and the amazonId.
     */
    @Override
    public String toString()
    {
        return "HistoryAnswer{" +
               "artist='" + artist + '\'' +
               ", title='" + title + '\'' +
               ", answerCorrect=" + answerCorrect +
               ", points=" + points +
               ", timeStr='" + timeStr + '\'' +
               '}';
    }
}
