/*
 * Holds the state of one quiz round: the queue of songs still to play, the answer pool used to
 * build wrong options, and running totals for points, coins, time, streaks and two per-player
 * tallies. setSongs and setAllAnswers must be called before getNextSong; each call that finds a
 * song removes it from the queue, starts loading audio for the following ones, and attaches the
 * correct answer plus up to three wrong ones, shuffled.
 */
package cyrotro.song.music.pop.quiz.model;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import cyrotro.song.music.pop.quiz.service.Mp3Repository;

public class Round {

    private static final String TAG = "GuessSong - Round";

    /**
     * Shrinks as songs are played, because getNextSong removes each song through songIterator, so
     * its first two entries are the next songs to be played.
     */
    private List<Song> songs;
    private List<Answer> allAnswers;
    /**
     * Fixed at the starting size of songs, so it still counts songs that were already removed.
     */
    private int songsCount;
    private Category category;

    private int points = 0;
    private int coins = 0;
    private List<HistoryAnswer> historyAnswers = new ArrayList<>();
    private int correctQuestionsInRow = 0;
    private float time = 0.0f;
    private Iterator<Song> songIterator;

    private int lastQuestionTimeXXXX;

    private final Mp3Repository mp3Repository;
    /**
     * Longest streak seen so far; resetting the current streak does not lower it.
     */
    private int maxCombo;
    private int player1Points;
    private int player2Points;

    public Round(Mp3Repository mp3Repository, Category category) {
        this.mp3Repository = mp3Repository;
        this.category = category;
    }

    /**
     * Returns null once the queue is empty; setSongs must have run first or songIterator is null.
     */
    public Song getNextSong() {
        String logTag = TAG + ".getNextSong" + Thread.currentThread().getName();
        final Song next;
        if (songIterator.hasNext()) {
            next = songIterator.next();
            // Removing before loadNextSongs makes that method look at the two songs after this one
            // rather than at the current one.
            songIterator.remove();
            loadNextSongs();
            List<Answer> answers = new ArrayList<Answer>();
            Answer correctAnswer = new Answer();
            correctAnswer.setArtist(next.getArtist());
            correctAnswer.setTitle(next.getTitle());
            correctAnswer.setCorrect(true);
            answers.add(correctAnswer);
            List<Answer> wrongAnswers = getWrongAnswers(correctAnswer);
            answers.addAll(wrongAnswers);
            // Shuffling after adding the correct answer first puts it at a random position among
            // the options.
            Collections.shuffle(answers);
            next.setAnswers(answers);
        } else {
            next = null;
        }
        return next;
    }

    /**
     * Shuffles the shared allAnswers list in place and takes, in that order, up to three answers
     * whose trimmed title and artist both differ, ignoring case, from the correct answer and from
     * each answer already taken; with a correct "Song A" by "Artist X", a candidate "Song B" by
     * "Artist X" is rejected for the shared artist. Fewer than three come back if the pool runs
     * out.
     */
    private List<Answer> getWrongAnswers(Answer correctAnswer) {
        List<Answer> wrongAnswers = new ArrayList<>(3);
        Collections.shuffle(allAnswers);
        for (Answer allAnswer : allAnswers) {
            boolean isSongOk = !allAnswer.getTitle().trim().equalsIgnoreCase(correctAnswer.getTitle().trim())
                    && !allAnswer.getArtist().trim().equalsIgnoreCase(correctAnswer.getArtist().trim());
            if (isSongOk) {
                for (Answer wrongAnswer : wrongAnswers) {
                    isSongOk = !allAnswer.getTitle().trim().equalsIgnoreCase(wrongAnswer.getTitle().trim()) &&
                            !allAnswer.getArtist().trim().equalsIgnoreCase(wrongAnswer.getArtist().trim());
                    if (!isSongOk) {
                        break;
                    }
                }

            }
            if (isSongOk){
                wrongAnswers.add(allAnswer);
            }
            if (wrongAnswers.size() == 3) {
                break;
            }
        }
        return wrongAnswers;
    }

    /**
     * Gives each of the first two queued songs that has no audio yet a Future from mp3Repository,
     * so its player can be awaited by the time the song is taken; an empty queue does nothing.
     */
    private void loadNextSongs() {
        String logTag = TAG + ".getNextSong" + Thread.currentThread().getName();
        for (int i = 0; i < Math.min(songs.size(), 2); i++) {
            Song song = songs.get(i);
            if (song.getMp3Song() == null) {
                Log.d(logTag, "Piosenka: " + song.getTitle() + ", ma mp3song == null, wiec bede pobierac z mp3Repository");
                Future<MediaPlayer> mp3 = mp3Repository.getMp3(song.getFileName());
                song.setMp3Song(mp3);
            }
        }
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
        songsCount = songs.size();
        songIterator = songs.iterator();
        loadNextSongs();
    }

    public void setAllAnswers(List<Answer> allAnswers) {
        this.allAnswers = allAnswers;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Ignores zero and negative amounts, so points never decrease.
     */
    public void addPoints(int points) {
        if (points > 0) {
            this.points += points;
        }
    }

    public List<HistoryAnswer> getHistoryAnswers() {
        return historyAnswers;
    }

    public void addHistoryAnswer(HistoryAnswer answer) {
        historyAnswers.add(answer);
    }

    public int getLastQuestionTimeXXXX() {
        return lastQuestionTimeXXXX;
    }

    public void setLastQuestionTimeXXXX(int lastQuestionTimeXXXX) {
        this.lastQuestionTimeXXXX = lastQuestionTimeXXXX;
    }

    public int getCorrectQuestionsInRow() {
        return correctQuestionsInRow;
    }

    public void increaseCorrectQuestionsInRow() {
        correctQuestionsInRow++;
        maxCombo = Math.max(correctQuestionsInRow, maxCombo);
    }

    public void resetCorrectQuestionsInRow() {
        correctQuestionsInRow = 0;
    }

    public void addTime(float time) {
        this.time += time;
    }

    /**
     * Divides total time by songsCount, so unanswered songs still count: 12 seconds over 4 songs
     * gives 3.0, and a round with no songs gives NaN or infinity from float division.
     */
    public float getAverageTimePerSong() {
        return time / songsCount;
    }

    public int getMaxCombo() {
        return maxCombo;
    }

    public Category getCategory() {
        return category;
    }

    public int getPlayer1Points() {
        return player1Points;
    }

    public int getPlayer2Points() {
        return player2Points;
    }

    public void addPlayer1Points() {
        player1Points++;
    }

    public void addPlayer2Points() {
        player2Points++;
    }

    public void addCoins(int coins) {
        this.coins += coins;
    }

    public int getCoins() {
        return coins;
    }
}
