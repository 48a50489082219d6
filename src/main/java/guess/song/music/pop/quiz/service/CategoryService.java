/*
 * Stores a level for each category id in private shared preferences, using one int key per
 * category made from a fixed prefix plus the id.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

public class CategoryService {

    private static final String CATEGORY_KEY_PREFIX = "categoryLevel";
    private static final String PREFFS_NAME = "category_service_prefs";

    public static int getCategoryLevel(Context appContext, int categoryId) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFFS_NAME, Context.MODE_PRIVATE);
        // The key for id 7 is "categoryLevel7"; a category that was never saved reads as level 1.
        return prefs.getInt(CATEGORY_KEY_PREFIX + categoryId, 1);
    }

    public static void saveCategoryLevel(Context context, int categoryId, int level) {
        SharedPreferences prefs = context.getSharedPreferences(PREFFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the next getCategoryLevel call sees the
        // new value at once.
        prefs.edit().putInt(CATEGORY_KEY_PREFIX + categoryId, level).apply();
    }
}
