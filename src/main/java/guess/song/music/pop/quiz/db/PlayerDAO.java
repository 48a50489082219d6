/*
 * Stores and reads players, their per-category scores and levels, and their GCM ids in the SQLite
 * tables player, player_score, player_level and player_gcm_id. Each public method runs its queries
 * inside dbh.use, which supplies the SQLiteDatabase. Writes use a select-then-insert-or-update
 * pattern keyed by the player's Facebook id, plus the category id for scores and levels. Reads
 * build Player objects from cursor rows; the category query attaches one score and one level per
 * player and then fills in GCM ids in a second pass.
 */
package guess.song.music.pop.quiz.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import guess.song.music.pop.quiz.model.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public class PlayerDAO {

    /**
     * Shared database helper; every query in this class goes through its use method.
     */
    private final DBHelper dbh;

    public PlayerDAO(Context context) {
        // Passes the application context rather than the caller's, so the helper keeps no
        // reference to a short-lived activity or service.
        dbh = DBHelper.Companion.getInstance(context.getApplicationContext());
    }

    public void saveOrUpdateAllPlayersAndScoresWithUpdateTimestamp(final List<Player> players) {
        dbh.use(new Function1<SQLiteDatabase, Object>() {
            @Override
            public Object invoke(SQLiteDatabase db) {
                // One timestamp is taken for the whole batch, so every player saved in this call
                // gets the same update_time.
                long timestamp = (new Date()).getTime();
                for (Player player : players) {
                    player.setSynchronizationTime(timestamp);
                    saveOrUpdatePlayerAndScores(player, db);
                }
                return null;
            }
        });
    }

    /**
     * Upserts one player with the given open database: the player row first, then each score and
     * level entry, then GCM ids. Rows in the database for categories missing from the player's
     * maps are left as they are. Null maps or a null GCM list skip that section, and an empty map
     * writes nothing.
     */
    private void saveOrUpdatePlayerAndScores(final Player player, SQLiteDatabase db) {

        // update player data
        Cursor cursor = db.rawQuery("select * from player where _id = ?", new String[]{String.valueOf(player.getFacebookId())});
        cursor.moveToFirst();
        // The count alone decides between insert and update: zero rows means the player is new.
        int cnt = cursor.getCount();
        cursor.close();
        if (cnt == 0) {
            ContentValues insert = new ContentValues();
            insert.put("_id", player.getFacebookId());
            insert.put("name", player.getName());
            insert.put("is_active_gts_user", player.isActiveGtsUser() ? 1 : 0);
            insert.put("picture_url", player.getPictureUrl());
            insert.put("update_time", player.getSynchronizationTime());
            db.insert("player", null, insert);
        } else {
            ContentValues update = new ContentValues();
            update.put("name", player.getName());
            update.put("is_active_gts_user", player.isActiveGtsUser() ? 1 : 0);
            update.put("picture_url", player.getPictureUrl());
            update.put("update_time", player.getSynchronizationTime());
            db.update("player", update, "_id=?", new String[]{String.valueOf(player.getFacebookId())});
        }

        // update player score
        if (player.getPointsInCategories() != null) {
            // Each map entry is category id to score; every entry gets its own existence check,
            // then an insert or an update of only the score column.
            Iterator<Map.Entry<Integer, Integer>> iter = player.getPointsInCategories().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Integer> score = iter.next();
                Cursor cur = db.rawQuery("select * from player_score where player_id = ? and category_id = ?", new String[]{String.valueOf(player.getFacebookId()), String.valueOf(score.getKey())});
                cur.moveToFirst();
                int c = cur.getCount();
                cur.close();
                if (c == 0) {
                    ContentValues insert = new ContentValues();
                    insert.put("player_id", player.getFacebookId());
                    insert.put("category_id", score.getKey());
                    insert.put("score", score.getValue());
                    db.insert("player_score", null, insert);
                } else {
                    ContentValues update = new ContentValues();
                    update.put("score", score.getValue());
                    db.update("player_score", update, "player_id = ? and category_id = ? ", new String[]{String.valueOf(player.getFacebookId()), String.valueOf(score.getKey())});
                }
            }
        }

        // update player level
        if (player.getCategoriesLevels() != null) {
            // Same pattern as scores, but against player_level and its level column; for example,
            // an entry of category 4 and level 2 either inserts a new row or overwrites the level
            // on the existing row.
            Iterator<Map.Entry<Integer, Integer>> iter = player.getCategoriesLevels().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Integer> level = iter.next();
                Cursor cur = db.rawQuery("select * from player_level where player_id = ? and category_id = ?", new String[]{String.valueOf(player.getFacebookId()), String.valueOf(level.getKey())});
                cur.moveToFirst();
                int cnt_ = cur.getCount();
                cur.close();
                if (cnt_ == 0) {
                    ContentValues insert = new ContentValues();
                    insert.put("player_id", player.getFacebookId());
                    insert.put("category_id", level.getKey());
                    insert.put("level", level.getValue());
                    db.insert("player_level", null, insert);

                } else {
                    ContentValues update = new ContentValues();
                    update.put("level", level.getValue());
                    db.update("player_level", update, "player_id = ? and category_id = ? ", new String[]{String.valueOf(player.getFacebookId()), String.valueOf(level.getKey())});
                }
            }
        }

        // update player gcm ids
        if (player.getGcmIds() != null) {
            // GCM ids are only ever added here, never removed, so ids missing from the list stay
            // stored.
            for (String gcm : player.getGcmIds()) {
                ContentValues insert = new ContentValues();
                insert.put("gcm_id", gcm);
                insert.put("player_id", player.getFacebookId());
                try {
                    db.insertOrThrow("player_gcm_id", null, insert);
                } catch (SQLiteConstraintException e) {
                    // Constraint violations are ignored.
                } catch (Exception e) {
                    // Any other failure is logged and the loop moves on to the next id instead of
                    // aborting the whole save.
                    Log.e("GTS", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reads every player row with only the basic fields; scores, levels and GCM ids are not
     * loaded. An empty table gives an empty list, because isAfterLast is already true after
     * moveToFirst.
     */
    public List<Player> getAllActiveGtsPlayers() {
        return dbh.use(new Function1<SQLiteDatabase, List<Player>>() {
            @Override
            public List<Player> invoke(SQLiteDatabase db) {
                List<Player> players = new ArrayList<Player>();
                Cursor cursor = db.rawQuery("select * from player", new String[]{});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Player player = cursorToPlayer(cursor);
                    players.add(player);
                    cursor.moveToNext();
                }
                cursor.close();
                return players;
            }
        });
    }

    /**
     * Builds the same list, from the same query, as getAllActiveGtsPlayers.
     */
    public List<Player> getAllGtsPlayers() {
        return dbh.use(new Function1<SQLiteDatabase, List<Player>>() {
            @Override
            public List<Player> invoke(SQLiteDatabase db) {
                List<Player> players = new ArrayList<Player>();
                Cursor cursor = db.rawQuery("select * from player", new String[]{});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Player player = cursorToPlayer(cursor);
                    players.add(player);
                    cursor.moveToNext();
                }
                cursor.close();
                return players;
            }
        });
    }

    /**
     * Counts only players that have both a score above zero and a level row in the given category.
     * The category id is bound twice, once for each joined table.
     */
    public int getCountOfPlayersWithScoreInCategory(final int categoryId) {
        return dbh.use(new Function1<SQLiteDatabase, Integer>() {
            @Override
            public Integer invoke(SQLiteDatabase db) {
                final String query = "select count(*)                            " +
                        " from player p, player_score ps, player_level pl      " +
                        " where p._id = ps.player_id and ps.category_id = ?    " +
                        " and pl.category_id = ? and pl.player_id = p._id and score > 0";
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(categoryId), String.valueOf(categoryId)});
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
        });
    }

    /**
     * Returns at most limit players ranked by score in the category, highest first, using the same
     * join as the count query. Each player carries single-entry score and level maps for that
     * category, plus any stored GCM ids.
     */
    public List<Player> getAllPlayersWithScoresInCategory(final int categoryId, final int limit) {
        return dbh.use(new Function1<SQLiteDatabase, List<Player>>() {
            @Override
            public List<Player> invoke(SQLiteDatabase db) {
                List<Player> players = new ArrayList<Player>();
                final String query = "select p.*, pl.category_id, pl.level, ps.score   " +
                        " from player p, player_score ps, player_level pl                " +
                        " where p._id = ps.player_id and ps.category_id = ?              " +
                        " and pl.category_id = ? and pl.player_id = p._id and score > 0 " +
                        " order by score desc limit ?                                   ";
                Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(categoryId), String.valueOf(categoryId), String.valueOf(limit)});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Player player = cursorToPlayerWithScoresInOneCategory(cursor);
                    players.add(player);
                    cursor.moveToNext();
                }
                cursor.close();
                // Add Gcm ids to players.
                getPlayerGcmIds(players);
                return players;
            }
        });
    }

    /**
     * Replaces each player's score map with one entry under key 0 holding the sum across
     * categories; for example, scores of 10 and 5 become {0: 15}. Any earlier score map on those
     * objects is discarded.
     */
    public List<Player> getAllActiveGtsPlayersWithTotalScore() {
        return dbh.use(new Function1<SQLiteDatabase, List<Player>>() {
            @Override
            public List<Player> invoke(SQLiteDatabase db) {
                List<Player> players = getAllActiveGtsPlayers();
                for (Player player : players) {

                    int total = getPlayerTotalScore(String.valueOf(player.getFacebookId()), db);

                    player.setPointsInCategories(new HashMap<Integer, Integer>());
                    player.getPointsInCategories().put(0, total);

                }
                return players;
            }
        });
    }

    private int getPlayerTotalScore(String playerId, SQLiteDatabase db) {
        // Sums every player_score row of the player across all categories.
        Cursor cursor = db.rawQuery("select sum(score) from player_score where player_id=?", new String[]{String.valueOf(playerId)});
        int total = 0;
        cursor.moveToFirst();
        try {
            total = cursor.getInt(0);
        } catch (Exception e) {
            // If the total can't be read, the failure is logged at debug level and the method
            // returns 0.
            Log.d("GTS", "didnt get total score of player " + playerId, e);
        }
        cursor.close();
        return total;
    }

    /**
     * Returns null when the player has no score row in the category, or when the value can't be
     * read. Otherwise it returns the stored score.
     */
    public Integer getPlayerScoreInCategory(final Long facebookId, final Integer categoryId) {
        return dbh.use(db -> {
            Cursor cursor = db.rawQuery("select score from player_score where player_id=? and category_id=? ", new String[]{facebookId.toString(), categoryId.toString()});
            Integer score = null;
            // A fresh cursor reports isAfterLast only when it has no rows, so this tests for an
            // empty result before moving to the first row.
            if (!cursor.isAfterLast()) {
                cursor.moveToFirst();
                try {
                    score = cursor.getInt(0);
                } catch (Exception e) {
                    Log.d("GTS", e.getMessage(), e);
                    score = null;
                }
            }
            cursor.close();
            return score;
        });
    }

    public void saveOrUpdatePlayerScoreInCategory(final Long facebookId, final Integer categoryId, final Integer score) {
        // The existing score is read in a separate use call before the write; a null result leads
        // to an insert, and anything else leads to an update of the score column.
        Integer oldScore = getPlayerScoreInCategory(facebookId, categoryId);
        dbh.use(db -> {
            if (oldScore == null) {
                ContentValues insert = new ContentValues();
                insert.put("player_id", facebookId);
                insert.put("category_id", categoryId);
                insert.put("score", score);
                db.insert("player_score", null, insert);
            } else {
                ContentValues update = new ContentValues();
                update.put("score", score);
                db.update("player_score", update, "player_id = ? and category_id = ? ", new String[]{String.valueOf(facebookId), String.valueOf(categoryId)});
            }
            return null;
        });
    }

    /**
     * For each player, appends every stored GCM id through addGcmId, adding to what the Player
     * object already holds.
     */
    private void getPlayerGcmIds(final List<Player> players) {
        dbh.use(new Function1<SQLiteDatabase, Object>() {
            @Override
            public Object invoke(SQLiteDatabase db) {
                for (int i = 0; i < players.size(); i++) {
                    Player p = players.get(i);
                    Cursor cursor = db.rawQuery("select * from player_gcm_id where player_id = ?", new String[]{String.valueOf(p.getFacebookId())});
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        p.addGcmId(cursor.getString(cursor.getColumnIndex("gcm_id")));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                return null;
            }
        });
    }

    /**
     * Clears only the player table; the score, level and GCM id tables are not touched by this
     * statement. The row count is returned to use, but deleteAll discards it.
     */
    public void deleteAll() {
        dbh.use(new Function1<SQLiteDatabase, Integer>() {
            @Override
            public Integer invoke(SQLiteDatabase db) {
                int count = 0;
                Cursor cursorSocialPlayer = db.rawQuery("delete from player", new String[]{});
                count = cursorSocialPlayer.getCount();
                cursorSocialPlayer.close();
                return count;
            }
        });
    }

    /**
     * Expects a row from the category query, which has category_id, level and score columns. For
     * example, a row with category 3, score 120 and level 2 gives points {3: 120} and levels {3:
     * 2}.
     */
    private Player cursorToPlayerWithScoresInOneCategory(Cursor cursor) {
        Player player = cursorToPlayer(cursor);

        Map<Integer, Integer> points = new HashMap<Integer, Integer>();
        points.put(
                cursor.getInt(cursor.getColumnIndex("category_id")),
                cursor.getInt(cursor.getColumnIndex("score"))
        );
        Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
        levels.put(
                cursor.getInt(cursor.getColumnIndex("category_id")),
                cursor.getInt(cursor.getColumnIndex("level"))
        );

        player.setPointsInCategories(points);
        player.setCategoriesLevels(levels);

        return player;
    }

    /**
     * Maps only the columns of the player table; is_active_gts_user is stored as 0 or 1, so any
     * non-zero value reads as true.
     */
    private Player cursorToPlayer(Cursor cursor) {
        Player player = new Player();
        player.setActiveGtsUser(cursor.getInt(cursor.getColumnIndex("is_active_gts_user")) != 0);
        player.setFacebookId(cursor.getString(cursor.getColumnIndex("_id")));
        player.setName(cursor.getString(cursor.getColumnIndex("name")));
        player.setPictureUrl(cursor.getString(cursor.getColumnIndex("picture_url")));
        player.setSynchronizationTime(cursor.getLong(cursor.getColumnIndex("update_time")));
        return player;
    }


}
