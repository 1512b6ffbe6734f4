/*
 * Adds one lazy-list item holding the featured-listen card for homeContent.featuredTrack, followed
 * by a large spacer. Tapping play hands the featured track and homeContent.featuredQueue to
 * onPlayTrack, and the radio action passes the same track to onStartRadio.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier

import com.solvitec.player.model.Track
import com.solvitec.player.ui.theme.AuraSpacing

internal fun LazyListScope.homeFeaturedItem(
    homeContent: DeduplicatedHomeContent,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onStartRadio: (Track) -> Unit,
) {
    val featuredTrack = homeContent.featuredTrack ?: return
    item {
        FeaturedListenCard(
            track = featuredTrack,
            onPlay = { onPlayTrack(featuredTrack, homeContent.featuredQueue) },
            onStartRadio = { onStartRadio(featuredTrack) },
            modifier = Modifier.padding(horizontal = AuraSpacing.md),
        )
        // The spacer sits inside the same item as the card, so the gap scrolls and is recycled
        // together with it.
        Spacer(modifier = Modifier.height(AuraSpacing.lg))
    }
}
