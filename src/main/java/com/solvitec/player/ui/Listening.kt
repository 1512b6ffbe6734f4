/*
 * Keeps a local SQLite log of plays, each row a millisecond timestamp plus the track serialized as
 * JSON, and reads back the plays in a time window. Every record or clear bumps a counter flow so
 * collectors know to query again.
 */
package com.solvitec.player.ui

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.solvitec.player.model.Track
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class Listening(context: Context) : SQLiteOpenHelper(context.applicationContext, "trilox-listens.db", null, 1) {
    /**
     * Goes up by one after each record and clear, so a collector can re-run read whenever it
     * changes.
     */
    val revision = MutableStateFlow(0)
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE plays(at INTEGER NOT NULL, song TEXT NOT NULL)")
        db.execSQL("CREATE INDEX play_time ON plays(at)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    fun record(at: Long, track: Track) {
        // The stored copy drops the track's last field
        writableDatabase.execSQL("INSERT INTO plays VALUES(?,?)", arrayOf(at, Json.encodeToString(Track.serializer(), track.copy(streamUrl = null))))
        revision.update { it + 1 }
    }
    fun clear() { writableDatabase.delete("plays", null, null); revision.update { it + 1 } }
    /**
     * The window is half-open (from inclusive, until exclusive), newest first, and plays with the
     * same timestamp come latest-inserted first by rowid.
     */
    fun read(from: Long, until: Long): List<Listen> = buildList {
        readableDatabase.rawQuery("SELECT at,song FROM plays WHERE at>=? AND at<? ORDER BY at DESC,rowid DESC", arrayOf(from.toString(), until.toString())).use { rows ->
            while (rows.moveToNext()) add(Listen(rows.getLong(0), Json.decodeFromString(Track.serializer(), rows.getString(1))))
        }
    }
}

/*
 * Returns the ISO week starting Monday, or the calendar month, that holds today, moved back by
 * back periods, as a half-open date range.
 */
fun period(today: LocalDate, monthly: Boolean, back: Long): Pair<LocalDate, LocalDate> {
    val start = if (monthly) today.withDayOfMonth(1).minusMonths(back) else today.with(DayOfWeek.MONDAY).minusWeeks(back)
    return start to if (monthly) start.plusMonths(1) else start.plusWeeks(1)
}
