/*
 * One cached shelf: a JSON payload keyed by shelfId, timestamped at construction.
 */
package com.solvitec.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shelf_cache")
data class CachedShelfEntity(
    @PrimaryKey val shelfId: String,
    val payloadJson: String,
    val updatedAtMs: Long = System.currentTimeMillis()
)
