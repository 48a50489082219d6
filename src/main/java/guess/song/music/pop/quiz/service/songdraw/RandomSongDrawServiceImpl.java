/*
 * Draws quiz songs from one shuffled copy of the song list and removes each drawn song, so none is
 * returned twice. Each draw scans from the front and passes over songs whose artist was just
 * played or has already been played twice, then records the artist it returns. The first song
 * drawn gets an artist question except in five listed categories. Later songs get their type from
 * the category's question type service.
 */
package guess.song.music.pop.quiz.service.songdraw;

import guess.song.music.pop.quiz.exceptions.NoSongForRoundException;
import guess.song.music.pop.quiz.media.PlayerTaskFactory;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.RoundType;
import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.service.questiontype.QuestionTypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class only holds a shuffle of all songs and tries to keep artists separated as best as possible
 */
public class RandomSongDrawServiceImpl extends AbstractSongDrawService {

    private final int songsInRound;

    private final Random r = new Random();

    private final List<Song> allSongs;

    private int answerCorrectness;
    /**
     * Counts songs drawn per artist over the life of this object; entries are only ever added or
     * incremented.
     */
    private final Map<String, Integer> artistSongsPlayCount = new HashMap<String, Integer>();

    private String lastPlayedArtist = "";
    private boolean firstSongInRound = true;

    public RandomSongDrawServiceImpl(List<Song> songs, int songsInRound, RoundType roundType, PlayerTaskFactory playerTaskFactory) throws NoSongForRoundException {
        super(playerTaskFactory);

        allSongs = new ArrayList<Song>(songs);
        Collections.shuffle(allSongs);


        this.songsInRound = songsInRound;
    }

    @Override
    public void setLastAnswerCorrectness(boolean correct) {
        // Streak counter: a correct answer extends a zero or positive streak, a wrong one extends
        // a zero or negative streak, and a change of direction resets it to 0. For example, +2
        // followed by a wrong answer gives 0, and another wrong answer gives -1.
        if (correct && answerCorrectness >= 0) {
            answerCorrectness++;
        } else if (!correct && answerCorrectness <= 0) {
            answerCorrectness--;
        } else {
            answerCorrectness = 0;
        }
    }

    @Override
    public Song getSong(Category currentCategory) {
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        Song song = drawSongFromList(allSongs);
        allSongs.remove(song);

        setQuestionType(currentCategory, song);

        lastPlayedArtist = song.getArtist();
        Integer count = artistSongsPlayCount.get(song.getArtist());
        if (count == null) {
            artistSongsPlayCount.put(song.getArtist(), 1);
        } else {
            artistSongsPlayCount.put(song.getArtist(), ++count);
        }
        firstSongInRound = false;
        return song;
    }

    private void setQuestionType(Category currentCategory, Song song) {
        // firstSongInRound is true only until the first getSong call returns.
        if (firstSongInRound && currentCategory.getId() != 29 && currentCategory.getId() != 28 && currentCategory.getId() != 37 && currentCategory.getId() != 19 && currentCategory.getId() != 53) {
            song.setArtistQuestion(true);
        } else {
            QuestionTypeFactory.INSTANCE.getQuestionTypeService(currentCategory).setQuestionType(song);
        }
    }


    private boolean wasAlreadyPlayedTwice(Song song) {
        return artistSongsPlayCount.get(song.getArtist()) != null && artistSongsPlayCount.get(song.getArtist()).intValue() >= 2;
    }

    /**
     * The scan stops at the first acceptable song, or once count reaches songsInRound or size - 1.
     * With 5 songs and a limit of 10 it reads at most indexes 0 to 3, and if all of them are
     * rejected it still returns index 3.
     */
    private Song drawSongFromList(List<Song> listOfSongs) {
        int count = 0;
        Song song;
        do {
            song = listOfSongs.get(count++);
        } while ((wasAlreadyPlayedTwice(song) || lastPlayedArtist.equals(song.getArtist())) && count < songsInRound && count < listOfSongs.size() - 1);

        return song;
    }


    @Override
    public void prepareNextSongs() {
        isNextSongPrepared(allSongs);
        prepareNextSongsInLists();
    }

    private void prepareNextSongsInLists() {
        prepareNextSongsInList(allSongs);
    }

    private void prepareNextSongsInList(List<Song> songs) {
        if (songs != null && !songs.isEmpty()) {
            final Song song = songs.get(0);
            // prepareSong skips a song that is already prepared, so repeated calls start at most
            // one player for the head.
            prepareSong(song);
        }
    }

    private boolean isNextSongPrepared(List<Song> songs) {
        return songs != null && !songs.isEmpty() && songs.get(0).isPrepared();
    }

    @Override
    public void releaseMemory() {
        super.releaseMemory();
        // Only songs still in the list are released; songs already returned by getSong were
        // removed from it.
        for (Song song : allSongs) {
            song.release();
        }
    }

}
