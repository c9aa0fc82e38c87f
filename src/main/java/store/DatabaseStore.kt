/*
 * Each row carries its context name, payload and creation time. queue adds a row, events reads one
 * context in id order, drop deletes up to an id, and cleanUp deletes by age across every context.
 * runCriticalSection wraps a section in one write transaction, committed only if the section
 * returns normally.
 */
package store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import guard.GuardException
import transport.UploadContext

/**
 * The app's SQLite store of events queued per upload context; it is also the guard that runs
 * critical sections in one of its transactions.
 */
class DatabaseStore(context : Context) : SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db : SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, context TEXT NOT NULL, payload TEXT NOT NULL, created INTEGER NOT NULL)")
    }

    override fun onUpgrade(db : SQLiteDatabase, oldVersion : Int, newVersion : Int) {
    }

    fun queue(uploadContext : UploadContext, payload : String) {
        writableDatabase.execSQL(
            "INSERT INTO events (context, payload, created) VALUES (?, ?, ?)",
            arrayOf<Any>(uploadContext.name, payload, System.currentTimeMillis()),
        )
    }

    /**
     * The queued events of uploadContext by id, oldest first.
     */
    fun events(uploadContext : UploadContext) : LinkedHashMap<Long, String> {
        val events = LinkedHashMap<Long, String>()
        // AUTOINCREMENT ids only grow, so ordering by id gives queue order; use closes the cursor
        // even if reading throws.
        readableDatabase.rawQuery("SELECT id, payload FROM events WHERE context = ? ORDER BY id", arrayOf(uploadContext.name)).use {
            while (it.moveToNext()) events[it.getLong(0)] = it.getString(1)
        }
        return events
    }

    /**
     * Drops the events of uploadContext up to lastId, so events queued after a read stay.
     */
    fun drop(uploadContext : UploadContext, lastId : Long) {
        // With rows 3, 4 and 8, drop(ctx, 4) removes 3 and 4 and keeps 8.
        writableDatabase.execSQL("DELETE FROM events WHERE context = ? AND id <= ?", arrayOf<Any>(uploadContext.name, lastId))
    }

    /**
     * Drops the events older than MAX_AGE_MS, whatever their context.
     */
    fun cleanUp() {
        // MAX_AGE_MS is 604,800,000 ms, seven days, so a row created at time 0 is always removed.
        writableDatabase.execSQL("DELETE FROM events WHERE created < ?", arrayOf(System.currentTimeMillis() - MAX_AGE_MS))
    }

    /**
     * Runs section in a transaction, committed when section returns. A database that cannot be
     * opened or locked throws GuardException before section runs.
     */
    fun runCriticalSection(section : Runnable) {
        val db : SQLiteDatabase
        // Only opening and beginning are wrapped, so a SQLiteException thrown by the section
        // itself propagates unchanged, not as a GuardException.
        try {
            db = writableDatabase
            db.beginTransaction()
        } catch (e : SQLiteException) {
            throw GuardException(e)
        }
        try {
            section.run()
            // Reached only if section returns; when it throws, endTransaction rolls back
            // everything the section wrote.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
