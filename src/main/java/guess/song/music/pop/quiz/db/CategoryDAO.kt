/*
 * Reads unlocked category ids from SQLite through the shared DBHelper, which runs the create
 * statement kept here both on create and on upgrade.
 */
package guess.song.music.pop.quiz.db

import android.content.Context

class CategoryDAO(context: Context) {
    companion object {
        val CREATE_TABLE_UNLOCKED_CATEGORIES_IDS = "create table if not exists unlocked_categories_ids " +
                "(_id integer)"
    }

    private var dbh = DBHelper.getInstance(context)

    fun getAllUnlockedCategoriesIds(): Set<Int> {
        val unlockedCategoriesIds = HashSet<Int>()
        dbh.use {
            val cursor = rawQuery("select * from unlocked_categories_ids", arrayOf())
            // On an empty table the cursor is already after last, so an empty set comes back.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val id = cursor.getInt(0)
                unlockedCategoriesIds.add(id)
                cursor.moveToNext()
            }
            cursor.close()
        }
        return unlockedCategoriesIds
    }
}
