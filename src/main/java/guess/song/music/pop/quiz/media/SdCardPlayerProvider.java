/*
 * Serves songs from a FileRepository on disk. A missing file is fetched over HTTP with OkHttp and
 * written with Okio, and a player is then prepared from the local path. Downloads try at most two
 * domains from the DomainProvider, and the first failure blacklists its domain. Any exception on
 * this path, whether from the download, the write, the size check or the prepare, ends in a call
 * to the failover provider. This is how the external-cache, internal-cache and streaming providers
 * chain together.
 */
package guess.song.music.pop.quiz.media;

import android.content.Context;
import android.util.Log;

import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;
import guess.song.music.pop.quiz.service.domain.DomainProvider;
import guess.song.music.pop.quiz.service.s3domain.DomainProviderFactory;
import guess.song.music.pop.quiz.utils.ConnectionUtils;
import guess.song.music.pop.quiz.utils.GlobalOkHttpClient;
import guess.song.music.pop.quiz.utils.Utils;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * Provides a {@link GTSMediaPlayerWrapper} for a song kept in the file repository, downloading
 * the file to storage first when missing and falling back to another provider on failure.
 */
class SdCardPlayerProvider implements PlayerProvider {

  private final Context context;
  private final FileRepository fileRepository;
  private final PlayerProvider failoverPlayerProvider;
  private String logTag = "";


  private final DomainProvider domainProvider;


  SdCardPlayerProvider(Context context, FileRepository fileRepository, PlayerProvider failoverPlayerProvider) {
    this.context = context.getApplicationContext();
    this.domainProvider = DomainProviderFactory.getInstance(context, "SIMPLE");
    this.fileRepository = fileRepository;
    this.failoverPlayerProvider = failoverPlayerProvider;
  }

  @Override
  public GTSMediaPlayerWrapper getMediaPlayer(String songFileName) throws Exception {

    // Declared outside the try so the outer catch can release a player created before the failure.
    GTSMediaPlayerWrapper mediaPlayer = null;
    try {

      mediaPlayer = new GTSMediaPlayerWrapper();
      String fileName = songFileName.substring(songFileName.lastIndexOf("/") + 1);
      logFirebase("start processing: " + fileName);

      File file = fileRepository.getFile(songFileName);
      boolean fileExists = file.exists();
      if (!fileExists) {

        logFirebase(logTag + "File: " + fileName + "doesn't exist");
        // The returned File can differ from the one passed in, because 64k mode changes the path
        // that is written to.
        file = readFileFromInternetAndStoreOnDisc(file, songFileName);
      }

      try {
        mediaPlayer.setDataSource(file.getAbsolutePath());
        mediaPlayer.prepare();
        return mediaPlayer;
      } catch (Exception e) {
        Log.w("GTS", "failover ", e);
        logFirebase("SdCardPlayerProvider. Error while preparing player. " + file.getAbsolutePath() + ", " + e.getMessage());
        logFirebase("SdCardPlayerProvider. Returning noSdCardPlayerProvider");
        // A prepare failure falls over to the next provider; the file on disk is removed so it is
        // downloaded again next time.
        mediaPlayer.release();
        // Cleared so the outer catch does not release the same player a second time.
        mediaPlayer = null;
        file.delete();
        return failoverPlayerProvider.getMediaPlayer(songFileName);
      }
    } catch (Exception e) {
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
      logFirebase("SdCardPlayerProvider. [" + songFileName + "] NewException: " + e.getMessage());
      logFirebase("SdCardPlayerProvider. [" + songFileName + "] Returning noSdCardPlayerProvider [2]");
      return failoverPlayerProvider.getMediaPlayer(songFileName);

    }

  }

  /**
   * Makes at most two attempts. An IOException on the first attempt moves on to the second; on the
   * second it is rethrown. A null result, meaning a body of 50000 bytes or less, also moves on. If
   * both attempts end that way, a RuntimeException naming the last URL is thrown.
   */
  private File readFileFromInternetAndStoreOnDisc(File file, String songFileName)
      throws IOException {

    File f = null;
    int i = 0;

    String domainNameWithProtocol = domainProvider.getDomain();

    while (f == null && i < 2) {

      if (i > 0) {
        domainProvider.blacklistDomain(domainNameWithProtocol);
        domainNameWithProtocol = domainProvider.getDomain();
        String log = "Will try download file againg. FileUrl = " + domainNameWithProtocol + songFileName;
        Log.w("GTSread fromNetToDisk", log);
      }

      long time = System.currentTimeMillis();

      // Waits longer than 1000 ms are reported together with the file name.
      Utils.waitForTheInternet(2000, time, context);
      long finishTime = System.currentTimeMillis();
      if (finishTime - time > 1000) {
        String log = "Waited for internet: " + (finishTime - time) + ", file: " + file.getName();
        logFirebase(log);
      }

      boolean isOffile = ConnectionUtils.isOffline(context);
      logFirebase("SdCardPP: ConnectionUtils.isOffline: " + isOffile);

      long t = System.currentTimeMillis();
      String msg = "Start downloading a file: " + file.getName() + ", time: "
          + System.currentTimeMillis() + ", try: " + i;
      logFirebase(msg);

      try {

        f = tryDownloadFile(file, domainNameWithProtocol + songFileName);
        msg = "File " + file.getName() + "downloaded after: "
            + (System.currentTimeMillis() - t);
        logFirebase(msg);

      } catch (IOException e) {

        Log.e("GTS", "Error while downloading file: " + songFileName, e);

        msg = "Exception while downloading a file: " + file.getName() + ", after: "
            + (System.currentTimeMillis() - t) + ", try: " + i + "exception: " + e.getMessage();
        logFirebase(msg);

        if (i == 1) {
          msg = "maximum tries reached for file: " + file.getName() + ", throwning exception: "
              + e.getMessage();
          logFirebase(msg);
          throw e;
        }
      }

      i++;
    }

    if (f == null) {
      throw new RuntimeException("Unable to download song. FileUrl = " + domainNameWithProtocol + songFileName);
    }

    return f;

  }


  /**
   * Non-2xx responses are closed and turned into an IOException, so the retry loop handles them
   * like network errors. For example, a 404 on the first domain leads to an attempt on a second
   * domain.
   */
  private File tryDownloadFile(File file, String fullFileUrl) throws IOException {
    if (Config.download64k || Config.noOfSongsToDownloadAhead == 1) {
      fullFileUrl = fullFileUrl.replace("/96k/", "/64k/");
    }

    Response response = GlobalOkHttpClient.INSTANCE.executeNewCall(fullFileUrl);

    if (!response.isSuccessful()) {
      logFirebase("Unsuccessful response for file: " + file.getName() + ", " + response);
      response.close();
      throw new IOException("Unexpected code " + response);
    }

    logFirebase("SdCardPlayerProvider. Downloading file " + file.getName() + "successful. Will save file on disk");

    file = saveFileOnSDCard(file, response);

    // A body of 50000 bytes or less counts as a failed download and yields null. For example, a
    // 30000-byte body leads to another attempt.
    if (file.length() > 50000L) {
      return file;
    } else {
      logFirebase("SdCardPlayerProvider. file.length()< MIN_FILE_SIZE. Returning null");
      return null;
    }

  }

  private File saveFileOnSDCard(File file, Response response) throws IOException {

    String path = file.getAbsolutePath();

    // Mirrors the URL rewrite in tryDownloadFile, so a 64k download is stored under a "/64k/" path
    // instead of the "/96k/" one.
    if (Config.download64k || Config.noOfSongsToDownloadAhead == 1) {
      path = path.replace("/96k/", "/64k/");
      file = new File(path);
    }

    BufferedSink sink = Okio.buffer(Okio.sink(file));
    try {
      sink.writeAll(response.body().source());
    } catch (IOException e) {
      // On a write error the sink is closed and the partial file deleted, so file.exists() in
      // getMediaPlayer will not later treat a cut-off download as cached.
      sink.close();
      file.delete();
      throw e;
    }
    sink.close();
    return file;
  }


  /**
   * Sets the prefix used in the missing-file message. MediaRepositoryFactory sets it to tell the
   * local and external instances apart.
   */
  public void setLogTag(String logTag) {
    this.logTag = logTag;
  }

  private void logFirebase(String log) {
  }

}
