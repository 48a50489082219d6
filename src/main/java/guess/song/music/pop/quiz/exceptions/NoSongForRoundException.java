package guess.song.music.pop.quiz.exceptions;

/**
 * Exception thrown when no song is available for a round.
 */
public class NoSongForRoundException extends Exception {

    /**
     * The message describes the round for which no song was found.
     */
    public NoSongForRoundException(String message) {
        super(message);
    }
}
