/*
 * Resolves a song file name to a ready-to-play player wrapper. A copy bundled as a raw resource in
 * the app is used first; otherwise the PlayerProvider chain given at construction fetches the
 * song, but only while the device is online. It can also create a .nomedia marker in the external
 * cache dir so the media scanner skips cached songs.
 */
package guess.song.music.pop.quiz.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.veldazo.mobile.tools.crash.BugsService;
import com.veldazo.mobile.tools.net.NetUtils;

import guess.song.music.pop.quiz.exceptions.NoInternetConnectionException;
import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;

import java.io.File;
import java.io.IOException;

public class MediaRepository {

  private final PlayerProvider playerProvider;
  private final Context context;

  public MediaRepository(Context context, PlayerProvider playerProvider) {
    this.context = context;
    this.playerProvider = playerProvider;
  }

  GTSMediaPlayerWrapper getMediaPlayer(String songFileName) throws Exception {
    BugsService.INSTANCE.log("getMediaPlayer url: " + songFileName);
    // The order matters here. Bundled songs play without a network, so the online check and
    // NoInternetConnectionException apply only to songs missing from the APK.
    if (hasFileInApk(songFileName)) {
      BugsService.INSTANCE.log("Returning file from Apk: " + songFileName);
      return getMediaPlayerFromAPK(songFileName);
    } else {
      if (NetUtils.isOnline(context)) {
        return playerProvider.getMediaPlayer(songFileName);
      } else {
        throw new NoInternetConnectionException();
      }
    }
  }

  private GTSMediaPlayerWrapper getMediaPlayerFromAPK(String songFileName) {
    int resId = getResourceId(songFileName);
    // MediaPlayer.create returns a player that is already prepared, so no prepare call follows
    // here.
    MediaPlayer mp = MediaPlayer.create(context, resId);
    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    GTSMediaPlayerWrapper gtsMediaPlayerWrapper = new GTSMediaPlayerWrapper(mp);
    return gtsMediaPlayerWrapper;
  }

  private boolean hasFileInApk(String songFile) {
    try {
      // getIdentifier returns 0 when no resource matches. Any exception while building the name
      // also counts as not bundled.
      return getResourceId(songFile) > 0;
    } catch (Exception e) {
      return false;
    }
  }

  private int getResourceId(String songFile) {
    // Maps a path to a raw resource name. For "pop/96k/1234.mp3" the part after the last slash is
    // "1234.mp3"; ".mp3" is then removed and "s" is prefixed, giving "s1234".
    String songName = songFile.substring(songFile.lastIndexOf("/") + 1);
    songName = "s" + songName.replaceAll("\\.mp3", "");
    return context.getResources().getIdentifier(songName, "raw", context.getPackageName());
  }


  public void createNoMediaFile() {
    android.util.Log.d("GTS", "Creating .nomedia file");
    String cacheDir = getCacheDir();
    // Without an external cache dir nothing is created. An IOException from createNewFile is
    // logged, not thrown.
    if (cacheDir != null) {
      String path = cacheDir + File.separator + ".nomedia";
      File file = new File(path);
      if (!file.exists()) {
        try {
          boolean createNewFile = file.createNewFile();
          android.util.Log.d("GTS", ".nomedia file created: [" + createNewFile + "]");
        } catch (IOException e) {
          android.util.Log.e("GTS", "Error while creating .nomedia file", e);
        }

      } else {
        android.util.Log.d("GTS", ".nomedia already exists");
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.FROYO)
  private String getCacheDir() {
    final File cacheDir = context.getExternalCacheDir();
    return cacheDir != null ? cacheDir.getAbsolutePath() : null;
  }

}
