/*
 * Declares the Room database over the six entity tables at schema version 2. It hands out one
 * shared instance whose dao() serves all queries.
 */
package com.solvitec.player.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedShelfEntity::class,
        LikedTrackEntity::class,
        HistoryTrackEntity::class,
        PlaylistEntity::class,
        PlaylistTrackEntity::class,
        DownloadedTrackEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AuraDatabase : RoomDatabase() {
    abstract fun dao(): AuraDao

    companion object {
        @Volatile private var INSTANCE: AuraDatabase? = null

        // Double-checked lazy singleton built on the application context.
        fun get(context: Context): AuraDatabase =
            INSTANCE ?: synchronized(this) {
                // This second check stops two threads that both saw null from building two
                // databases. On a version change the destructive fallback drops all tables and
                // their data.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AuraDatabase::class.java,
                    "aura_music.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
