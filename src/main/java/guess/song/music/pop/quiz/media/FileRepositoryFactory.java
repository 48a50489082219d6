/*
 * Lazily creates and caches two FileRepository instances, each over an "mp3s" folder. One lives
 * under the app's internal cache dir and one under the external cache dir, and the two are built
 * with different fixed arguments. The external one stays null while Android reports no external
 * cache dir, so each later call tries to create it again.
 */
package guess.song.music.pop.quiz.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.veldazo.mobile.tools.crash.BugsService;

import java.io.File;

public class FileRepositoryFactory {

  private static FileRepository localCacheFileRepository;
  private static FileRepository externalCacheFileRepository;

  public static FileRepository getLocalCacheFileRepository(Context context) {
    if (localCacheFileRepository == null) {
      File dir = new File(context.getCacheDir().getAbsolutePath() + File.separator + "mp3s");
      dir.mkdirs();
      FileRepository fileRepository = new FileRepository(dir, 10, 10);
      localCacheFileRepository = fileRepository;
    }

    return localCacheFileRepository;
  }

  public static FileRepository getExternalCacheFileRepository(Context context) {
    if (externalCacheFileRepository == null) {
      // getExternalCacheDir returns null when shared storage is unavailable. Nothing is cached in
      // that case, so the next call repeats the check.
      File externalDir = context.getExternalCacheDir();
      if (externalDir != null) {
        File dir = new File(externalDir + File.separator + "mp3s");
        dir.mkdirs();
        FileRepository externalFileRepository = new FileRepository(dir, 250, 200);
        externalCacheFileRepository = externalFileRepository;
      } else {
        // The null branch only records whether WRITE_EXTERNAL_STORAGE is granted. The method still
        // returns null, so callers must handle a missing repository.
        boolean checkSelfPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (checkSelfPermission) {
          String log = "Returning null since externalCacheDir==null. Permission is granted";
          BugsService.INSTANCE.log(log);
        } else {
          String log = "Returning null since externalCacheDir==null. Permission not is granted";
          BugsService.INSTANCE.log(log);
        }
      }
    }

    return externalCacheFileRepository;
  }
}
