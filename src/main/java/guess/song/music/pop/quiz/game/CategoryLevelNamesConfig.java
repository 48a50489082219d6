/*
 * Singleton that picks a display name for a level. The level selects one of three string resources
 * holding ';'-separated names, and the category level selects a name within it.
 */
package guess.song.music.pop.quiz.game;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cyrotro.song.music.pop.quiz.R;

public class CategoryLevelNamesConfig {

    private final int[] namesIds = {R.string.level_names_1, R.string.level_names_2, R.string.level_names_3};
    private final Map<Integer, Integer> namesMap = new HashMap<>();

    {
        // Levels 1 to 12 cycle through the three ids, so 1, 4, 7 and 10 share the first.
        namesMap.put(1, namesIds[0]);
        namesMap.put(2, namesIds[1]);
        namesMap.put(3, namesIds[2]);
        namesMap.put(4, namesIds[0]);
        namesMap.put(5, namesIds[1]);
        namesMap.put(6, namesIds[2]);
        namesMap.put(7, namesIds[0]);
        namesMap.put(8, namesIds[1]);
        namesMap.put(9, namesIds[2]);
        namesMap.put(10, namesIds[0]);
        namesMap.put(11, namesIds[1]);
        namesMap.put(12, namesIds[2]);
    }

    private static final CategoryLevelNamesConfig ourInstance = new CategoryLevelNamesConfig();

    public static CategoryLevelNamesConfig getInstance() {
        return ourInstance;
    }

    private CategoryLevelNamesConfig() {
    }

    public String getLevelName(Context context, int level, int categoryLevel) {
        Integer nameId = namesMap.get(level);
        if (nameId == null) {
            // Levels outside the map use level mod 3, e.g. 13 gives index 1, the second id.
            nameId = namesIds[level % namesIds.length];
        }
        String nameStr = context.getResources().getString(nameId);

        if (nameStr != null) {
            String[] split = nameStr.split(";");
            // categoryLevel is 1-based and clamped to the name count, e.g. 5 with three names
            // returns the third.
            return split[Math.min(categoryLevel, split.length) - 1];
        }
        return null;
    }
}
