/*
 * Unchecked exception for song download failures; each constructor passes its message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package cyrotro.song.music.pop.quiz.exceptions;

public class SongsDownloadException extends RuntimeException {

    public SongsDownloadException() {
        super();
    }

    public SongsDownloadException(String detailMessage) {
        super(detailMessage);
    }

    public SongsDownloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SongsDownloadException(Throwable throwable) {
        super(throwable);
    }
}
