/*
 * Holds the icon content for the now-playing sheet as top-level composable lambdas, each built
 * once when the file's properties initialize and then shared by every caller. The Icon-based
 * entries read their tint from MaterialTheme at composition time, so they follow theme changes
 * even though the lambda object itself never changes. The remaining entries are produced by
 * calling the *Content functions once.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.components.StatePlaceholderCard
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

/**
 * The function is called a single time during initialization, and the lambda it returns is what
 * every use of collapseIcon receives.
 */
internal val collapseIcon: @Composable () -> Unit = collapseIconContent()

internal val moreOptionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.MoreVert,
        contentDescription = "more options",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * Previous and next use iconLg while every other icon here uses iconSm, so the skip controls
 * render larger.
 */
internal val previousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipPrevious,
        contentDescription = "previous",
        modifier = Modifier.size(AuraSizes.iconLg),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

internal val nextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.SkipNext,
        contentDescription = "next",
        modifier = Modifier.size(AuraSizes.iconLg),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/**
 * From here on the tint is onSurfaceVariant rather than onBackground, giving these icons a
 * different colour role from the transport and menu icons above.
 */
internal val soundSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Equalizer,
        contentDescription = "sound settings",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val downloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Download,
        contentDescription = "download song",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val lyricsLoading: @Composable () -> Unit = lyricsLoadingContent()

/**
 * The RowScope receiver means this lambda can only be invoked inside a row-scoped slot.
 */
internal val clearUpcomingLabel: @Composable RowScope.() -> Unit = clearUpcomingLabelContent()

internal val noLyrics: @Composable () -> Unit = noLyricsContent()

internal val moveDownIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.KeyboardArrowDown,
        contentDescription = "move down",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Uses the same Close icon as removeIcon, and only the contentDescription differs, which is what
 * accessibility services read out.
 */
internal val removeFromQueueIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "remove from queue",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val removeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "remove",
        modifier = Modifier.size(AuraSizes.iconSm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// The collapse control of the sheet's header.
internal fun collapseIconContent(): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.KeyboardArrowDown,
        contentDescription = "collapse player",
        modifier = Modifier.size(AuraSizes.iconLg),
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

// The lyrics pane while the lyrics are being fetched.
internal fun lyricsLoadingContent(): @Composable () -> Unit = {
    Text("loading lyrics", modifier = Modifier.padding(AuraSpacing.md), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium)
}

// The content of the queue pane's "clear upcoming" button.
internal fun clearUpcomingLabelContent(): @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ClearAll, contentDescription = null, modifier = Modifier.size(AuraSizes.iconSm))
    Spacer(Modifier.width(AuraSpacing.xxs))
    Text("clear upcoming", style = MaterialTheme.typography.labelLarge)
}

// The lyrics pane of a track that has none.
internal fun noLyricsContent(): @Composable () -> Unit = {
    StatePlaceholderCard(Icons.Rounded.Lyrics, "no lyrics", "none were found for this song")
}
