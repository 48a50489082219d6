// Stand-in for Anko SQLite's org.jetbrains.anko.db.ManagedSQLiteOpenHelper.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** An SQLiteOpenHelper whose database is open while any [use] runs and closed after the last one ends. */
abstract class ManagedSQLiteOpenHelper(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(context, name, factory, version) {
    private var users = 0
    private var database: SQLiteDatabase? = null

    @Synchronized
    private fun open(): SQLiteDatabase {
        users++
        return database ?: writableDatabase.also { database = it }
    }

    @Synchronized
    private fun release() {
        if (--users == 0) {
            database?.close()
            database = null
        }
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return open().f()
        } finally {
            release()
        }
    }
}
