/*
 * Plays songs from a cache directory on external storage and downloads each file there first when
 * it is not already present. getMediaPlayer maps the song path into the cache tree and refuses
 * paths that resolve outside it. It then creates the directories, fetches a missing file through a
 * retry loop and prepares a MediaPlayer from the local copy. A cached file that fails to prepare
 * is deleted so a later call downloads it again, and the player is released on every failure path.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import java.io.ByteArrayOutputStream;

import cyrotro.song.music.pop.quiz.utils.Utils;

public class SdCardPlayerProvider implements PlayerProvider{

    private static final String TAG = "GuessSong - SdCardPlayerProvider";
    private final String sdCardDirectoryName;
    private Context context;

    public SdCardPlayerProvider(Context context){
        sdCardDirectoryName = "guess_song_cache";
        this.context = context;
    }

    public MediaPlayer getMediaPlayer(String songFile) throws IOException {
        MediaPlayer player = new MediaPlayer();
        boolean prepared = false;
        try {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Splits on the last slash, so "pop/a.mp3" gives directory "pop" and name "a.mp3". A path
        // with no slash makes the second substring throw, and the finally block releases the
        // player.
        String fileName = songFile.substring(songFile.lastIndexOf("/") + 1);
        String fileDir = songFile.substring(0, songFile.lastIndexOf("/"));
        String fileUrl = "http://songs.example/guess/" + songFile;

            String storageLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
            String cacheDirectoryPath = storageLocation + File.separator + sdCardDirectoryName + File.separator + fileDir;

			// Despite the name, this is the cached song file itself, not a directory.
			File cacheDirectory = new File(cacheDirectoryPath + File.separator + fileName);
			File baseDirectory = new File(storageLocation + File.separator + sdCardDirectoryName);
			// Canonical paths resolve ".." and symbolic links, so a path like "../x.mp3" is
			// refused before any directory is made or file written.
			if (!isInsideDirectory(baseDirectory, cacheDirectory)) {
				throw new IOException("Song file outside cache directory: " + songFile);
			}

			File f = new File(cacheDirectoryPath);
			// The result is ignored because mkdirs also returns false when the directories already
			// exist.
			mkdirs(f);
            // A file that already exists counts as cached; a missing one is downloaded, and five
            // failed tries throw a RuntimeException.
            if(!cacheDirectory.exists()){
                readFileFromInternetAndStoreOnDisc(cacheDirectory, fileUrl);
            }
            player.setDataSource(cacheDirectoryPath + File.separator + fileName);
            try {
                player.prepare();
            } catch (IOException | RuntimeException e) {
                // Deleting the unplayable copy makes the next call download the file again instead
                // of failing on the same copy.
                cacheDirectory.delete();
                throw e;
            }
            // Set only after prepare succeeds, so the finally block releases the player on every
            // exception path.
            prepared = true;
        } finally {
            if (!prepared) {
                player.release();
            }
        }

        return player;
    }

    /**
     * Synchronized on this provider, so the two executor threads cannot create directories at the
     * same moment.
     */
    private synchronized boolean mkdirs(File f) {
        boolean mkdirs = f.mkdirs();
        return mkdirs;
    }

    private static boolean isInsideDirectory(File base, File file) throws IOException {
        // The trailing separator stops a sibling such as "guess_song_cache2" from matching the
        // base path as a prefix.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * The start time is fixed before the loop and passed to every wait. Up to five downloads are
     * tried. If all of them fail, the partly written file is deleted and a RuntimeException goes
     * up to getMediaPlayer.
     */
    private void readFileFromInternetAndStoreOnDisc(File directory, String fileUrl) {
        boolean ok = false;
        int tries = 0;
        int maxTries = 5;
        int maxTimeToWait = 4000;
        long start = System.currentTimeMillis();
        while (!ok && tries < maxTries) {
            if (tries > 0) {
                Log.w(TAG + "[readFileFromInternetAndStoreOnDisc]", "Will try download file againg. FileUrl = " + fileUrl);
            }
            Utils.waitForTheInternet(maxTimeToWait, start, context);
            ok = tryDownloadFile(directory, fileUrl);
            tries++;
        }

        if (!ok) {
            directory.delete();
            throw new RuntimeException("Unable to download song. FileUrl = " + fileUrl);
        }
    }

    private boolean tryDownloadFile(File file, String fileUrl) {
        boolean result = false;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(fileUrl);
            URLConnection ucon = url.openConnection();

            InputStream is = ucon.getInputStream();
            bis = new BufferedInputStream(is);

            // Holds the whole response in memory before the file is opened, so a read error leaves
            // the disk untouched on this try; the initial capacity of 50 grows as needed.
            ByteArrayOutputStream baf = new ByteArrayOutputStream(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.write(current);
            }

            // Replaces the contents of any file written by an earlier try.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(baf.toByteArray());
            }
            // a stored file this small is treated as a failed download
            if (file.length() > 70000) {
                // A file of 70,000 bytes or less leaves result false, so the caller retries it.
                result = true;
            }
        } catch (IOException e) {
            Log.e(TAG + "[tryDownloadFile]", "Error in downloading file", e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e(TAG + "[tryDownloadFile]", "Error in closing stream", e);
                }
            }
        }
        return result;
    }

}
