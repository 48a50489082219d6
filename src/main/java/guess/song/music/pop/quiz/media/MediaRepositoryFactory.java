/*
 * Chooses the MediaRepository to use and decides from storage state which chain of PlayerProviders
 * feeds it. The full chain is external-cache download, then internal-cache download, then direct
 * streaming, with each link falling back to the next. Links are left out when their storage is
 * missing or short of space. The built repository is cached and reused, except while external free
 * space is critically low.
 */
package guess.song.music.pop.quiz.media;

import android.content.Context;
import android.os.Environment;

import com.veldazo.mobile.tools.crash.BugsService;

public class MediaRepositoryFactory {

  private static MediaRepository instance;

  public static MediaRepository getInstance(Context context) {
    if (isExternalStorageWritable()) {
      FileRepository externalCacheFileRepository =
          FileRepositoryFactory.getExternalCacheFileRepository(context);
      if (externalCacheFileRepository != null) {
        long freeSpaceInMegabytes = externalCacheFileRepository.getFreeSpaceInMegabytes();
        if (freeSpaceInMegabytes < 100) {
          BugsService.INSTANCE.log("low storage: "
              + freeSpaceInMegabytes);
        }

        // Below 50 MB the repository is rebuilt on every call, so the chain follows the current
        // space. For example, at 75 MB only "low storage" is logged and the cached instance stays;
        // at 40 MB both messages are logged and a new instance replaces it.
        if (freeSpaceInMegabytes < 50) {
          BugsService.INSTANCE.log("critical storage: "
              + freeSpaceInMegabytes);

          instance = getMediaRepository(context);
        }
      }
    }

    if (instance == null) {
      instance = getMediaRepository(context);
    }

    return instance;
  }

  private static MediaRepository getMediaRepository(Context context) {
    boolean isExternalStorageWritable = isExternalStorageWritable();

    BugsService.INSTANCE.log("Creating MediaRepository. isExternalStorageWritable: "
        + isExternalStorageWritable);

    PlayerProvider playerProvider;
    playerProvider = new NoSdCardPlayerProvider(context);

    FileRepository localCacheFileRepository =
        FileRepositoryFactory.getLocalCacheFileRepository(context);
    SdCardPlayerProvider sdCardPlayerProviderLocal =
        new SdCardPlayerProvider(context, localCacheFileRepository, playerProvider);
    sdCardPlayerProviderLocal.setLogTag("SdCardPP-local");
    FileRepository externalCacheFileRepository =
        FileRepositoryFactory.getExternalCacheFileRepository(context);
    // External caching needs more than 100 MB free. With 80 MB free the chain starts at the
    // internal cache instead, and if that has 1 MB or less, only streaming is left.
    if (isExternalStorageWritable && externalCacheFileRepository != null
        && externalCacheFileRepository.getFreeSpaceInMegabytes() > 100) {

      SdCardPlayerProvider sdCardPlayerProviderExternal =
          new SdCardPlayerProvider(context, externalCacheFileRepository, sdCardPlayerProviderLocal);
      sdCardPlayerProviderExternal.setLogTag("SdCardPP-external");
      playerProvider = sdCardPlayerProviderExternal;

    } else if (localCacheFileRepository.getFreeSpaceInMegabytes() > 1) {
      playerProvider = sdCardPlayerProviderLocal;
    }

    MediaRepository mediaRepository = new MediaRepository(context, playerProvider);
    return mediaRepository;
  }

  private static boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

}
