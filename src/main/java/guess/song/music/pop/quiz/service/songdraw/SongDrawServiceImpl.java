/*
 * Draws quiz songs and also builds three disjoint pools from the caller's list: least heard, most
 * known and least known. The constructor sorts that list in place several times to fill the pools.
 * getSong picks a pool by weights that shift with the player's answer streak and counts the pick
 * for getStats. The song itself, though, comes from a separately shuffled copy of all songs,
 * scanned past repeated artists. prepareNextSongs starts players for the heads of the pools, and
 * getSong does not remove those heads.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SongDrawServiceImpl extends AbstractSongDrawService {

    private final int songsInRound;
    private final RoundType roundType;
    private final Random r = new Random();
    private final List<Song> mostKnownSongs;
    private final List<Song> leastKnownSongs;
    private final List<Song> leastHeardSongs;
    private final List<Song> allSongs;

    private int answerCorrectness;
    /**
     * Songs drawn per artist, used to pass over artists that have already been drawn twice.
     */
    private final Map<String, Integer> artistSongsPlayCount = new HashMap<String, Integer>();
    /**
     * Incremented by drawList and returned by getStats.
     */
    private int drawsFromLeastKnown = 0;
    private int drawsFromLeastHeard = 0;
    private int drawsFromBestKnown = 0;

    private String lastPlayedArtist = "";
    private boolean firstSongInRound = true;

    public SongDrawServiceImpl(List<Song> songs, int songsInRound, RoundType roundType, PlayerTaskFactory playerTaskFactory) throws NoSongForRoundException {
        super(playerTaskFactory);

        // A shuffled copy, so removing drawn songs does not touch the caller's list; the pools
        // below are built from the caller's list itself, which the sorts reorder.
        allSongs = new ArrayList<Song>(songs);
        Collections.shuffle(allSongs);


        this.songsInRound = songsInRound;
        this.roundType = roundType;

        // Direction -1 sorts by answer correctness ascending, so index 0 holds the least known
        // song.
        sortByKnowness(songs, -1);
        try {
            if (roundType == RoundType.SINGLEPLAYER) {
                // An empty list makes get(0) throw IndexOutOfBoundsException, which the catch
                // below turns into NoSongForRoundException.
                if (songs.get(0).getAnswersCorrectness() < 5) {
                    // Takes exactly songsInRound songs with the lowest play count, and throws
                    // NoSongForRoundException if there are fewer.
                    this.leastHeardSongs = getLeastHeardSongs(songs, songsInRound);
                } else {
                    sortByPlayCountAsc(songs);
                    // Here the pool holds up to twice songsInRound songs and is simply shorter
                    // when the list runs out.
                    this.leastHeardSongs = getFirstNSongs(songs, songsInRound * 2, new ArrayList<Song>());
                }
            } else {
                Collections.shuffle(songs);
                // Fewer than 10 songs makes subList throw IndexOutOfBoundsException, which is
                // reported below as NoSongForRoundException.
                this.leastHeardSongs = new ArrayList<Song>(songs.subList(0, 10));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new NoSongForRoundException("indexOutOfBound");
        }

        sortByKnowness(songs, 1);
        // Takes the most known songs first and skips any already in the least heard pool.
        this.mostKnownSongs = getFirstNSongs(songs, songsInRound, leastHeardSongs);

        sortByKnowness(songs, -1);
        List<Song> doNotUseSongs = new ArrayList<Song>(mostKnownSongs);
        doNotUseSongs.addAll(leastHeardSongs);
        // Takes the least known songs first and excludes both earlier pools, so the three pools
        // share no song as judged by equals.
        this.leastKnownSongs = getFirstNSongs(songs, songsInRound, doNotUseSongs);

        // Only the least heard pool keeps an order, highest level first; the other two are
        // shuffled.
        sortByLevelDesc(leastHeardSongs);

        Collections.shuffle(leastKnownSongs);
        Collections.shuffle(mostKnownSongs);
    }

    private static List<Song> getFirstNSongs(List<Song> songs, int numberOfSongs, List<Song> pastSongs) {
        List<Song> resultList = new ArrayList<Song>();
        int count = 0;
        // Stops once numberOfSongs songs are taken, otherwise returns fewer when the source runs
        // out; the order follows the source list.
        for (Song song : songs) {
            if (!pastSongs.contains(song)) {
                resultList.add(song);
                count++;
            }
            if (count == numberOfSongs) {
                break;
            }
        }

        return resultList;
    }

    private void sortByLevelDesc(List<Song> songs) {
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                // A higher level sorts first; equal levels compare as equal, so the stable sort
                // keeps their earlier order.
                return lhs.getLevel() < rhs.getLevel() ? 1 : (lhs.getLevel() > rhs.getLevel() ? -1 : 0);
            }
        });
    }

    @Override
    public void setLastAnswerCorrectness(boolean correct) {
        if (correct && answerCorrectness >= 0) {
            answerCorrectness++;
        } else if (!correct && answerCorrectness <= 0) {
            answerCorrectness--;
        } else {
            answerCorrectness = 0;
        }
    }

    /**
     * @return int[2]
     */
    int[] getProportions() {
        // Clamping writes back to the field, so a long streak is stored as at most 3 in either
        // direction.
        if (answerCorrectness > 3) {
            answerCorrectness = 3;
        } else if (answerCorrectness < -3) {
            answerCorrectness = -3;
        }

        // Worked values: a streak of 0 gives {20, 80}. A streak of 2 gives base -30, so 20 - 30 =
        // -10 clips to 0 and 50 stays, giving {0, 50}. A streak of -3 gives base 45, so {65, 125}
        // clips to {65, 100}.
        int base = -answerCorrectness * 15;

        int[] proportions = new int[]{20, 60, 20};
        int leastHeardStart = proportions[0] + base;
        int leastKnownStart = leastHeardStart + 60;

        // clipping to range 0-100
        leastHeardStart = Math.max(0, Math.min(100, leastHeardStart));
        leastKnownStart = Math.max(0, Math.min(100, leastKnownStart));

        return new int[]{leastHeardStart, leastKnownStart};
    }

    @Override
    public Song getSong(Category currentCategory) {
        int[] proportions = getProportions();
        List<Song> songList = mostKnownSongs;
        // The weighted pick happens only in single player, and only while the head of the least
        // known pool has an answer correctness below 5.
        if (roundType == RoundType.SINGLEPLAYER && leastKnownSongs.size() > 0 && leastKnownSongs.get(0).getAnswersCorrectness() < 5) {
            // The pools go in as first, second and third lists. With {0, 50}, half the picks are
            // least heard and half least known. With {65, 100}, 65 of 100 are most known and the
            // rest least heard.
            songList = drawList(mostKnownSongs, leastKnownSongs, leastHeardSongs, proportions);
        } else {
            if (leastHeardSongs.size() <= 0) {
                songList = songList;
            }
        }

        List<Song> ListOfSongs = allSongs;
        // The song comes from the shuffled allSongs and is then removed from it, so no song is
        // returned twice.
        Song song = drawSongFromList(ListOfSongs);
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
        // This holds only on the first getSong call of this object; the five listed category ids
        // always use their question type service instead.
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
     * Picks one of three lists by a random number in 0-99:
     * the first if it is below proportions[0], the third if it is below proportions[1],
     * the second otherwise.
     */
    private List<Song> drawList(List<Song> listOfSongs1, List<Song> listOfSongs2, List<Song> listOfSongs3, int[] proportions) {
        int random = r.nextInt(100);
        List<Song> listOfSongs = null;
        int a = proportions[0];
        int b = proportions[1];
        if (random >= b) {
            listOfSongs = listOfSongs2;
            drawsFromLeastKnown++;
        } else if (random >= a) {
            listOfSongs = listOfSongs3;
            drawsFromLeastHeard++;
        } else {
            listOfSongs = listOfSongs1;
            drawsFromBestKnown++;
        }
        return listOfSongs;
    }

    /**
     * The scan from index 0 stops at the first song whose artist is neither the last one played
     * nor already played twice, or once count reaches songsInRound or the list size minus 1. It
     * returns the last song read even if that song was rejected, and an empty list throws
     * IndexOutOfBoundsException.
     */
    private Song drawSongFromList(List<Song> listOfSongs) {
        int count = 0;
        Song song;
        do {
            song = listOfSongs.get(count++);
        } while ((wasAlreadyPlayedTwice(song) || lastPlayedArtist.equals(song.getArtist())) && count < songsInRound && count < listOfSongs.size() - 1);

        return song;
    }

    private List<Song> getLeastHeardSongs(List<Song> songs, int numberOfSongs) throws NoSongForRoundException {
        List<Song> resultList = new ArrayList<Song>();
        sortByPlayCountAsc(songs);

        int count = 0;
        try {
            while (count < numberOfSongs) {
                resultList.add(songs.get(count));
                count++;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new NoSongForRoundException("indexOutOfBound songsList.size()=" + songs.size());
        }
        return resultList;
    }

    private void sortByPlayCountAsc(List<Song> songs) {
        // ascending by play count
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                // Orders by play count ascending, then by smaller absolute answer correctness,
                // then by higher correctness. So with equal play counts, correctness values 3, -1,
                // 1 come out as 1, -1, 3.
                if (lhs.getPlayCount() < rhs.getPlayCount()) {
                    return -1;
                } else if (lhs.getPlayCount() > rhs.getPlayCount()) {
                    return 1;
                }

                if (Math.abs(lhs.getAnswersCorrectness()) > Math.abs(rhs.getAnswersCorrectness())) {
                    return 1;
                } else if (Math.abs(lhs.getAnswersCorrectness()) < Math.abs(rhs.getAnswersCorrectness())) {
                    return -1;
                }

                if (lhs.getAnswersCorrectness() > rhs.getAnswersCorrectness()) {
                    return -1;
                } else if (lhs.getAnswersCorrectness() < rhs.getAnswersCorrectness()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private void sortByKnowness(List<Song> songs, final int direction) {
        // @direction: - ascending order
        //             + descending order
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                // direction flips only the correctness order and the title order; play count ties
                // always put the higher play count first.
                if (lhs.getAnswersCorrectness() > rhs.getAnswersCorrectness()) {
                    return -1 * direction;
                } else if (lhs.getAnswersCorrectness() < rhs.getAnswersCorrectness()) {
                    return 1 * direction;
                }

                if (lhs.getPlayCount() < rhs.getPlayCount()) {
                    return 1;
                } else if (lhs.getPlayCount() > rhs.getPlayCount()) {
                    return -1;
                }

                return direction * lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
    }

    @Override
    public void prepareNextSongs() {
        // Counts how many pool heads already have a player, starting with the least heard one.
        int isDownloadStarted = isNextSongPrepared(leastHeardSongs) ? 1 : 0;

        if (roundType == RoundType.SINGLEPLAYER) {
            if (isNextSongPrepared(mostKnownSongs)) {
                isDownloadStarted++;
            }

            if (isNextSongPrepared(leastKnownSongs)) {
                isDownloadStarted++;
            }
        }

        prepareNextSongsInLists(isDownloadStarted);
    }

    private void prepareNextSongsInLists(int isDownloadStarted) {
        prepareNextSongsInList(leastHeardSongs);
        if (roundType == RoundType.SINGLEPLAYER) {
            prepareNextSongsInList(leastKnownSongs);
            // The most known head is prepared only when exactly two heads were already prepared
            // before this call; rounds that are not single player only ever prepare the least
            // heard head.
            if (isDownloadStarted == 2) {
                prepareNextSongsInList(mostKnownSongs);
            }
        }

    }

    private void prepareNextSongsInList(List<Song> songs) {
        if (songs != null && !songs.isEmpty()) {
            final Song song = songs.get(0);
            prepareSong(song);
        }
    }

    private boolean isNextSongPrepared(List<Song> songs) {
        return songs != null && !songs.isEmpty() && songs.get(0).isPrepared();
    }

    public Integer[] getStats() {
        // The order is least heard, most known, least known, which differs from the argument order
        // of drawList.
        return new Integer[]{drawsFromLeastHeard, drawsFromBestKnown, drawsFromLeastKnown};
    }
}
