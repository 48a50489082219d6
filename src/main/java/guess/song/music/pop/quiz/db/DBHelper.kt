/*
 * Owns the single SQLite helper for the database file and defines its schema. onCreate builds
 * every table, including the DAO's unlocked-ids table. onUpgrade drops the categories, song,
 * category_song and player tables. It keeps song_play_count only when that table already has
 * answer_correctness, then recreates whatever is missing through createAfterUpdate. Tables it does
 * not drop, such as player_score, player_level, player_gcm_id and category_unlocked, keep their
 * rows across upgrades.
 */
package guess.song.music.pop.quiz.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class DBHelper private constructor(context: Context) : ManagedSQLiteOpenHelper(context,
                                                                               DATABASE_NAME,
                                                                               null,
                                                                               DATABASE_VERSION) {
    companion object {
        /**
         * Synchronized so that two threads asking at once cannot build two helpers; only the
         * application context is passed in, so the singleton holds no Activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): DBHelper {
            if (instance == null) {
                instance = DBHelper(ctx.applicationContext)
            }
            return instance as DBHelper
        }

        /**
         * Raising this number makes the framework call onUpgrade on existing installs that carry
         * an older number.
         */
        private const val DATABASE_VERSION = 38
        private const val DATABASE_NAME = "gts.db"
        private var instance: DBHelper? = null
    }

    /**
     * Runs only when the database file is first created; the statements match createAfterUpdate
     * plus the unlocked ids table.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(
            "create table if not exists categories(_id integer primary key autoincrement, name text, position integer, price integer, data_version integer, publish_date text, update_date text, close_date text, leaderboard_id text,is_special integer);")
        sqLiteDatabase.execSQL(
            "create table if not exists song(_id integer primary key autoincrement, title text, artist text, movie_title text, amazon_id text, file_address text);")
        sqLiteDatabase.execSQL(
            "create table if not exists category_song(song_id integer key, category_id integer key, level integer, PRIMARY KEY (song_id, category_id, level));")
        sqLiteDatabase.execSQL(
            "create table if not exists song_play_count(play_count integer, answer_correctness integer, file_address text);")
        sqLiteDatabase.execSQL(
            "create table if not exists category_unlocked(name text);")
        sqLiteDatabase.execSQL(
            "create table if not exists player (_id integer primary key autoincrement, is_active_gts_user integer, name text, picture_url text, update_time integer);")
        sqLiteDatabase.execSQL(
            "create table if not exists player_score (player_id integer, category_id integer, score integer, PRIMARY KEY (player_id, category_id, score));")
        sqLiteDatabase.execSQL(
            "create table if not exists player_gcm_id (player_id integer, gcm_id text, PRIMARY KEY (player_id, gcm_id));")
        sqLiteDatabase.execSQL(
            "create table if not exists player_level (player_id integer, category_id integer, level integer, PRIMARY KEY (player_id, category_id, level));")
        sqLiteDatabase.execSQL(CategoryDAO.CREATE_TABLE_UNLOCKED_CATEGORIES_IDS)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // These four tables lose their rows here and are rebuilt empty by createAfterUpdate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS categories")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS song")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS category_song")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS player")

        try {
            // Probes for the answer_correctness column: if the query fails, the table lacks it, so
            // it is dropped and recreated with the column; otherwise its play counts survive.
            sqLiteDatabase.rawQuery("select answer_correctness from song_play_count", arrayOf()).close()
        } catch (e: SQLException) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS song_play_count")
        }

        // createAfterUpdate does not include this table, so it must be created here for databases
        // that predate it.
        sqLiteDatabase.execSQL(CategoryDAO.CREATE_TABLE_UNLOCKED_CATEGORIES_IDS)

        createAfterUpdate(sqLiteDatabase)
    }

    /**
     * Every statement uses create if not exists, so kept tables stay untouched and only dropped or
     * absent ones are created.
     */
    private fun createAfterUpdate(database: SQLiteDatabase) {
        database.execSQL(
            "create table if not exists categories(_id integer primary key autoincrement, name text, position integer, price integer, data_version integer, publish_date text, update_date text, close_date text, leaderboard_id text,is_special integer);")
        database.execSQL(
            "create table if not exists song(_id integer primary key autoincrement, title text, artist text, movie_title text, amazon_id text, file_address text);")
        database.execSQL(
            "create table if not exists category_song(song_id integer key, category_id integer key, level integer, PRIMARY KEY (song_id, category_id, level));")
        database.execSQL(
            "create table if not exists song_play_count(play_count integer, answer_correctness integer, file_address text);")
        database.execSQL(
            "create table if not exists category_unlocked(name text);")
        database.execSQL(
            "create table if not exists player (_id integer primary key autoincrement, is_active_gts_user integer, name text, picture_url text, update_time integer);")
        database.execSQL(
            "create table if not exists player_score (player_id integer, category_id integer, score integer, PRIMARY KEY (player_id, category_id, score));")
        database.execSQL(
            "create table if not exists player_gcm_id (player_id integer, gcm_id text, PRIMARY KEY (player_id, gcm_id));")
        database.execSQL(
            "create table if not exists player_level (player_id integer, category_id integer, level integer, PRIMARY KEY (player_id, category_id, level));")
    }
}
