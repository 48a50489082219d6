/*
 * Keeps one shared CategoryService, created on the first getInstance call with that call's
 * context; later calls return the same object and ignore their context argument.
 */
package cyrotro.song.music.pop.quiz.factories;

import android.content.Context;

import cyrotro.song.music.pop.quiz.service.CategoryService;

public class CategoryServiceFactory {

    private static CategoryService categoryService = null;

    public static CategoryService getInstance(Context context) {
        if (categoryService == null) {
            categoryService = new CategoryService(context);
        }
        return categoryService;
    }
}
