/*
 * Tracks one quiz round's progress and score and hands out its songs from a single category.
 * Before the first draw the caller must supply the draw service, the song count and the level
 * config, because getNextSong, the scoring methods and the timing getters use them without null
 * checks. Each draw goes through the draw service, which then readies the song and the songs after
 * it. Answer callbacks update the round's counters, tell the draw service how the last answer
 * went, and shift the current song's correctness score.
 */
package guess.song.music.pop.quiz.model;

import com.veldazo.mobile.tools.crash.BugsService;

import guess.song.music.pop.quiz.game.GameLevelConfig;
import guess.song.music.pop.quiz.service.songdraw.SongDrawService;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one round of questions. Questions are generated from one category.
 */
public class Round {

    private final Category category;
    /**
     * Defaults to 0, so hasNext stays false and getNextSong throws until setSongsInRound is
     * called.
     */
    private int songsInRound;
    private int playedSongs;
    private final List<HistoryAnswer> historyAnswers = new ArrayList<HistoryAnswer>();
    private Song currentSong;
    private int points = 0;
    private int correctQuestionsInRow = 0;
    private int coins = 0;
    private int correctAnswers;
    private SongDrawService songDrawService;
    private int wrongAnswerRemoveTime;
    private int maxCorrectAnswersInRow;
    private GameLevelConfig gameLevelConfig;

    public Round(Category category) {

        BugsService.INSTANCE.log("Creating new round for category: " + category.getName());
        this.category = category;
    }

    /**
     * Counts the draw before fetching, so a failing draw still uses up one of the round's songs.
     * The drawn song becomes currentSong, which the answer methods then adjust.
     */
    public Song getNextSong() {

        if (playedSongs >= songsInRound) {
            throw new IllegalStateException("No more songs. Check round.hasNext before you get the song");
        }
        playedSongs++;

        currentSong = songDrawService.getSong(category);
        currentSong.incrementPlayCount();

        // A song that has no player future yet gets one here; the draw service then readies the
        // songs that follow.
        if (!currentSong.isPrepared()) {
            songDrawService.prepareSong(currentSong);
        }
        songDrawService.prepareNextSongs();
        return currentSong;
    }

    public boolean hasNext() {
        return playedSongs < songsInRound;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Zero or negative amounts are ignored. With a points bonus of 1, adding 10 gives 10 + 10 * 1
     * = 20 points.
     */
    public void addPoints(int i) {
        if (i > 0) {
            points += i + (i * gameLevelConfig.getPointsBonus());
        }
    }

    public List<HistoryAnswer> getHistoryAnswers() {
        return historyAnswers;
    }

    public void addHistoryAnswer(HistoryAnswer historyAnswer) {
        historyAnswers.add(historyAnswer);
    }

    public int getCorrectQuestionsInRow() {
        return correctQuestionsInRow;
    }

    /**
     * The best streak only ever rises, so resetting the current streak keeps the round's best run.
     */
    public void increaseCorrectQuestionsInRow() {
        correctQuestionsInRow++;
        maxCorrectAnswersInRow = Math.max(correctQuestionsInRow, maxCorrectAnswersInRow);
    }

    public void resetCorrectQuestionsInRow() {
        correctQuestionsInRow = 0;
    }

    /**
     * Returns the level's combo cap, not the streak that maxCorrectAnswersInRow records.
     */
    public int getMaxCombo() {
        return gameLevelConfig.getMaxCombo();
    }

    public void addCoins(int value) {
        coins += value;
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Requires a song drawn by getNextSong. A score below -1 is halved toward zero, otherwise 1 is
     * added: -6 becomes -3, -1 becomes 0, and 2 becomes 3.
     */
    public void increaseCorrectAnswers() {
        correctAnswers++;
        songDrawService.setLastAnswerCorrectness(true);
        if (currentSong.getAnswersCorrectness() < -1) {
            currentSong.setAnswersCorrectness(currentSong.getAnswersCorrectness() / 2);
        } else {
            currentSong.setAnswersCorrectness(currentSong.getAnswersCorrectness() + 1);
        }
    }

    public int getCorrectAnswers() {
        return correctAnswers;
    }

    /**
     * Mirrors increaseCorrectAnswers: a score above 1 is halved, otherwise 1 is taken away. 6
     * becomes 3, 1 becomes 0, and -2 becomes -3.
     */
    public void increaseWrongAnswers() {
        songDrawService.setLastAnswerCorrectness(false);

        if (currentSong.getAnswersCorrectness() > 1) {
            currentSong.setAnswersCorrectness(currentSong.getAnswersCorrectness() / 2);
        } else {
            currentSong.setAnswersCorrectness(currentSong.getAnswersCorrectness() - 1);
        }
    }

    public void setSongDrawService(SongDrawService songDrawService) {
        this.songDrawService = songDrawService;
    }

    public int getWrongAnswerRemoveTime() {
        return wrongAnswerRemoveTime;
    }

    public void setWrongAnswerRemoveTime(int wrongRemoveTime) {
        wrongAnswerRemoveTime = wrongRemoveTime;
    }

    public int getSongPlayTime() {
        return gameLevelConfig.getSongTime();
    }

    public int getMaxCorrectAnswersInRow() {
        return maxCorrectAnswersInRow;
    }

    public Category getCategory() {
        return category;
    }

    public int getSongsInRound() {
        return songsInRound;
    }

    public void setSongsInRound(int songsInRound) {
        this.songsInRound = songsInRound;
    }

    public void releaseMemory() {
        songDrawService.releaseMemory();
    }

    public GameLevelConfig getGameLevelConfig() {
        return gameLevelConfig;
    }

    /**
     * Also copies the level's elimination time, so a later setWrongAnswerRemoveTime call overrides
     * it.
     */
    public void setGameLevelConfig(GameLevelConfig gameLevelConfig) {
        this.gameLevelConfig = gameLevelConfig;
        setWrongAnswerRemoveTime(gameLevelConfig.getWrongAnswerEliminationTime());
    }
}
