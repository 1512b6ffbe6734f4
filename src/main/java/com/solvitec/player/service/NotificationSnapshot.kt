/*
 * Holds the track details, play and like flags, and artwork for a notification.
 */
package com.solvitec.player.service

import android.graphics.Bitmap

internal data class NotificationSnapshot(
    val trackId: String?,
    val title: String,
    val artist: String,
    val isPlaying: Boolean,
    val isLiked: Boolean,
    val artwork: Bitmap?,
)
