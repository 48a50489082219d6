/*
 * Lists song-guessing failures, each with a fixed readable message returned by getMessage.
 */
package cyrotro.song.music.pop.quiz.exceptions;

public enum GuessSongError {
    TIMEOUT("The request has timed out"),
    UNEXPECTED_ERROR("Something went wrong...");

    private String message;

    private GuessSongError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
