/*
 * Room queries for the app's local data: cached shelves, liked tracks, play history, playlists
 * with their tracks, and downloads. Methods returning Flow re-emit whenever their table changes,
 * so observers stay current. Suspend methods do one-shot reads and writes. Every @Insert uses
 * REPLACE, so writing a row whose primary key already exists overwrites it. Each delete query
 * touches exactly one table.
 */
package com.solvitec.player.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuraDao {

    /**
     * Returns null when no row has this shelfId, which callers can treat as a cache miss.
     */
    @Query("SELECT * FROM shelf_cache WHERE shelfId = :shelfId")
    suspend fun getCachedShelf(shelfId: String): CachedShelfEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCachedShelf(entity: CachedShelfEntity)

    // ── Liked tracks ──────────────────────────────────────────────────────────

    @Query("SELECT * FROM liked_tracks ORDER BY likedAtMs DESC")
    fun observeLikedTracks(): Flow<List<LikedTrackEntity>>

    /**
     * Emits only the ids, in no set order, which is enough to test membership without loading full
     * rows.
     */
    @Query("SELECT id FROM liked_tracks")
    fun observeLikedIds(): Flow<List<String>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM liked_tracks WHERE id = :trackId)")
    suspend fun isLiked(trackId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLiked(entity: LikedTrackEntity)

    @Query("DELETE FROM liked_tracks WHERE id = :trackId")
    suspend fun deleteLiked(trackId: String)

    // ── History ───────────────────────────────────────────────────────────────

    @Query("SELECT * FROM history_tracks ORDER BY playedAtMs DESC")
    fun observeHistory(): Flow<List<HistoryTrackEntity>>

    @Query("SELECT * FROM history_tracks WHERE id = :id")
    suspend fun getHistoryItem(id: String): HistoryTrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHistory(entity: HistoryTrackEntity)

    @Query("DELETE FROM history_tracks")
    suspend fun clearHistory()

    // ── Playlists ─────────────────────────────────────────────────────────────

    @Query("SELECT * FROM playlists ORDER BY createdAtMs DESC")
    fun observePlaylists(): Flow<List<PlaylistEntity>>

    /**
     * Returns the rowid of the written row; a matching id is replaced rather than added twice.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylist(playlist: PlaylistEntity): Long

    /**
     * Leaves the playlist's rows in playlist_tracks untouched; deleteAllTracksInPlaylist clears
     * those.
     */
    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun deletePlaylist(playlistId: Long)

    /**
     * Rows with equal positionIndex fall back to addedAtMs, so for example two tracks at position
     * 0 keep the order in which they were added.
     */
    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY positionIndex ASC, addedAtMs ASC")
    fun observePlaylistTracks(playlistId: Long): Flow<List<PlaylistTrackEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylistTrack(entity: PlaylistTrackEntity)

    /**
     * Deletes every row matching the pair, so all entries of one track in this playlist go at
     * once.
     */
    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: String)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    suspend fun deleteAllTracksInPlaylist(playlistId: Long)

    /**
     * Sets the cover only while it is still NULL: a playlist that already has a cover keeps it, so
     * only the first cover offered is stored.
     */
    @Query("UPDATE playlists SET coverUrl = :coverUrl WHERE id = :playlistId AND coverUrl IS NULL")
    suspend fun updatePlaylistCoverIfEmpty(playlistId: Long, coverUrl: String?)

    /**
     * One-shot snapshot ordered by positionIndex alone, without the addedAtMs tie-break used in
     * observePlaylistTracks.
     */
    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY positionIndex ASC")
    suspend fun getPlaylistTracksOnce(playlistId: Long): List<PlaylistTrackEntity>

    // ── Downloads ─────────────────────────────────────────────────────────────

    @Query("SELECT * FROM downloaded_tracks ORDER BY downloadedAtMs DESC")
    fun observeDownloads(): Flow<List<DownloadedTrackEntity>>

    /**
     * Returns null when no download is stored under this id.
     */
    @Query("SELECT * FROM downloaded_tracks WHERE id = :id")
    suspend fun getDownload(id: String): DownloadedTrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDownload(entity: DownloadedTrackEntity)

    @Query("DELETE FROM downloaded_tracks WHERE id = :id")
    suspend fun deleteDownload(id: String)
}
