/*
 * Global mutable settings read and written as static fields: playback, country code, download
 * quality, background music and download lookahead.
 */
package guess.song.music.pop.quiz;

/**
 * Configuration class, which contains app-wide settings
 */
public class Config {
    public static boolean isPlaying = false;
    public static String countryCode;
    public static boolean download64k;
    public static boolean isBackgroundMusicEnabled = false;
    public static int noOfSongsToDownloadAhead = 2;

}
