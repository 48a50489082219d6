/*
 * Builds a player whose data source is the song's remote URL and prepares it synchronously on the
 * calling thread. It is the link in the chain with no further fallback. Attempts are capped at
 * three, and the exception from the last attempt is rethrown to the caller.
 */
package guess.song.music.pop.quiz.media;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.crash.BugsService;

import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;
import guess.song.music.pop.quiz.service.domain.DomainProvider;
import guess.song.music.pop.quiz.service.s3domain.DomainProviderFactory;

import java.io.FileNotFoundException;

/**
 * Provides a {@link GTSMediaPlayerWrapper} streaming the song straight from the remote domain,
 * switching to another domain after each failed try.
 */
class NoSdCardPlayerProvider implements PlayerProvider {

  private final DomainProvider countryBasedS3DomainProvider;

  NoSdCardPlayerProvider(Context context) {
    countryBasedS3DomainProvider =
        DomainProviderFactory.getInstance(context, "SIMPLE");

  }

  @Override
  public GTSMediaPlayerWrapper getMediaPlayer(String songFileName) throws Exception {
    String fileUrl;
    String domainWithProtocol = countryBasedS3DomainProvider.getDomain();

    // tries counts failures. After failures on three domains it reaches 3, the loop breaks, and
    // fail holds the third exception, so it is never null when thrown.
    int tries = 0;
    Exception fail = null;

    while (true) {
      try {
        BugsService.INSTANCE.log("NoSdCardPlayerProvider. " + "Downloading " + songFileName + ", tries: " + tries);
        fileUrl = domainWithProtocol + songFileName;
        return downloadFile(fileUrl, songFileName);
      } catch (Exception e) {

        // The failed domain is blacklisted before getDomain is asked again, so the next attempt
        // can go to a different domain.
        countryBasedS3DomainProvider.blacklistDomain(domainWithProtocol);
        domainWithProtocol = countryBasedS3DomainProvider.getDomain();

        tries += 1;
        String log = "NoSdCardPlayerProvider. Error while getting file "
            + songFileName + " for ["
            + tries + "] time." + e.getMessage();
        BugsService.INSTANCE.log(log);
        fail = e;
        Log.e("GTS", "Nieudana proba pobrania pliku. songFile= " + songFileName);

        if (tries == 3) {
          break;
        }
      }

    }

    throw fail;

  }

  private GTSMediaPlayerWrapper downloadFile(String fullFileUrl, String songFile) throws Exception {
    GTSMediaPlayerWrapper mediaPlayer = new GTSMediaPlayerWrapper();
    android.util.Log.d("GTS", "trying to download no sd" + fullFileUrl);
    // In 64k mode the bitrate folder in the URL is switched, so ".../96k/song.mp3" becomes
    // ".../64k/song.mp3". URLs without "/96k/" are left unchanged.
    if (Config.noOfSongsToDownloadAhead == 1 || Config.download64k) {
      fullFileUrl = fullFileUrl.replace("/96k/", "/64k/");
    }
    try {
      mediaPlayer.setDataSource(fullFileUrl);

      BugsService.INSTANCE.log("NosdPP - start preparing player for song: " + songFile);
      mediaPlayer.prepare();
      return mediaPlayer;

    } catch (FileNotFoundException e) {
      BugsService.INSTANCE.log("Fail while prepare file: " + songFile + ", " + e.getMessage());
      Log.e("GTS", "Url: " + fullFileUrl);
      // The player is released before rethrowing so a failed attempt does not hold a native
      // player. Both catch branches do the same.
      mediaPlayer.release();
      throw e;
    } catch (Exception e) {
      BugsService.INSTANCE.log("Fail while prepare file: " + songFile + ", " + e.getMessage());
      Log.e("GTS", "Url " + fullFileUrl);
      mediaPlayer.release();
      throw e;
    }

  }

}
