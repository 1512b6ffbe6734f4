/*
 * Builds the home feed as one lazy list whose rows depend on the browse state. A remembered
 * greeting is picked from the current hour. A remembered deduplicated home model is built from
 * history and shelf tracks. When a mood other than "all" is selected, that mood's loading, error,
 * empty or track rows are shown; otherwise the feed shows the featured card, quick picks and
 * shelves from that model. FeaturedListenCard draws the hero row with its own listen and radio
 * actions, and every play or menu action is passed up through the callbacks.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.model.Track
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.components.CoverArtwork
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

/**
 * Home surface: greeting header, mood chips, and either the selected mood's tracks
 * or the deduplicated featured track, quick picks and shelves.
 */
@Composable
fun HomeScreen(
    browseState: BrowseUiState,
    playerState: PlayerUiState,
    moods: List<MoodCategory>,
    historyTracks: List<Track>,
    /** ids of downloaded tracks. */
    downloadedIds: Set<String>,
    onSelectMood: (MoodCategory) -> Unit,
    onRetryHome: () -> Unit,
    /** play a track within the given list. */
    onPlayTrack: (Track, List<Track>) -> Unit,
    /** start radio from the given track. */
    onStartRadio: (Track) -> Unit,
    /** open the action menu for the given track. */
    onOpenTrackMenu: (Track) -> Unit,
    onOpenSettings: () -> Unit,
    contentPadding: PaddingValues,
) {
    // the remember call has no key, so the greeting is worked out once and stays the same until
    // this call leaves composition, even when the hour changes; for example hour 23 falls in the
    // else branch and gives "late night".
    val greeting = remember {
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        when (h) {
            in 5..11 -> "good morning"
            in 12..16 -> "good afternoon"
            in 17..21 -> "good evening"
            else -> "late night"
        }
    }

    /**
     * home content where every track id appears at most once.
     * precedence: quick picks hold the first slots, the featured track is the first
     * remaining history-or-shelf track, and shelves list only tracks not shown above.
     */
    val home = remember(historyTracks, browseState.homeShelves) {
        // ids are the only identity used here, so two Track objects with the same id count as one
        // track.
        fun Track.key() = id
        val seen = mutableSetOf<String>()
        fun Track.markSeen() { seen += key() }
        // history tracks come before shelf tracks
        // every shelf's tracks are flattened in shelf order and appended after history, which is
        // why history wins the first slots.
        val shelfTracks = browseState.homeShelves.flatMap { it.tracks }
        // distinctBy keeps the first occurrence, so a track that is both in history and on a shelf
        // stays at its history position.
        val candidates = (historyTracks + shelfTracks).distinctBy { it.key() }
        // take(6) returns fewer items when there are fewer candidates and an empty list when both
        // sources are empty.
        val quickPicks = candidates.take(6)
        quickPicks.forEach { it.markSeen() }
        // candidates are already distinct and the first six are all in seen, so this is the
        // seventh candidate or null; with 4 history and 5 shelf tracks, all distinct, the featured
        // track is the first shelf track not among the picks.
        val featured = candidates.firstOrNull { it.key() !in seen }
        featured?.markSeen()
        val shelves = browseState.homeShelves.mapNotNull { shelf ->
            val fresh = shelf.tracks.filter { seen.add(it.key()) }
            // a shelf left with no new tracks is dropped rather than shown empty.
            if (fresh.isEmpty()) return@mapNotNull null
            shelf.copy(tracks = fresh)
        }
        // the playable list is the featured track, if any, followed by the first remaining shelf's
        // tracks, or an empty list after it when no shelf remains.
        val playable = listOfNotNull(featured) + (shelves.firstOrNull()?.tracks ?: emptyList())
        DeduplicatedHomeContent(
            quickPicks = quickPicks,
            featuredTrack = featured,
            featuredQueue = playable,
            shelves = shelves,
        )
    }

    // only the top and bottom of the incoming padding are used, each with extra theme spacing
    // added; any horizontal padding is not carried over.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = contentPadding.calculateTopPadding() + AuraSpacing.md,
            bottom = contentPadding.calculateBottomPadding() + AuraSpacing.lg,
        ),
    ) {
        item {
            HomeHeader(onOpenSettings = onOpenSettings, greeting = greeting)
        }

        // the offline banner is inserted between the header and the mood chips and reuses the home
        // retry callback.
        if (browseState.isOffline) {
            item { OfflineNoticeHeader(onRetryHome = onRetryHome) }
        }

        item {
            MoodRowItem(
                moods = moods,
                browseState = browseState,
                onSelectMood = onSelectMood,
            )
        }

        // any selected id other than "all" switches the whole lower list to the mood view.
        if (browseState.selectedMoodId != "all") {
            // mood is null when no category matches the selected id, and that null is passed on to
            // the header and error rows.
            val mood = moods.firstOrNull { it.id == browseState.selectedMoodId }
            item { ActiveMoodHeader(activeMood = mood) }
            when {
                // loading is checked first, so six placeholders are shown even while an old error
                // or old tracks are still in the state.
                browseState.isLoadingMood -> items(6) { moodLoadingPlaceholder() }
                browseState.moodError != null -> item { MoodErrorItem(browseState, mood, onSelectMood) }
                browseState.moodTracks.isEmpty() -> item { emptyMoodPlaceholder() }
                else -> items(
                    items = browseState.moodTracks,
                    key = { it.id },
                ) { track ->
                    MoodTrackItem(
                        track = track,
                        playerState = playerState,
                        downloadedIds = downloadedIds,
                        onPlayTrack = onPlayTrack,
                        browseState = browseState,
                        onOpenTrackMenu = onOpenTrackMenu,
                    )
                }
            }
        } else {
            when {
                // the error row replaces the feed only when there are no quick picks; because
                // quick picks also come from history, a load error with history present still
                // shows the feed.
                browseState.homeError != null && home.quickPicks.isEmpty() -> {
                    homeErrorItem(browseState, onRetryHome)
                }
                else -> {
                    // the featured card appears only when there are at least seven distinct
                    // candidates, so short feeds show quick picks alone.
                    if (home.featuredTrack != null) {
                        homeFeaturedItem(
                            homeContent = home,
                            onPlayTrack = onPlayTrack,
                            onStartRadio = onStartRadio,
                        )
                    }
                    if (home.quickPicks.isNotEmpty()) {
                        item {
                            QuickPicks(
                                homeContent = home,
                                playerState = playerState,
                                onPlayTrack = onPlayTrack,
                            )
                        }
                    }
                    // shelves are already filtered to new tracks, and each row gets a key built
                    // from its shelf id.
                    home.shelves.forEach { shelf ->
                        item(key = "shelf_${shelf.id}") {
                            ShelfRow(
                                shelf = shelf,
                                playerState = playerState,
                                onPlayTrack = onPlayTrack,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * hero card for the featured track with listen and radio actions.
 */
@Composable
internal fun FeaturedListenCard(
    track: Track,
    onPlay: () -> Unit,
    onStartRadio: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // the whole card plays on click, so tapping the artwork or the text has the same effect as the
    // listen button.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .madGlass(shape = AuraRadii.card, elevated = true)
            .clickable(onClick = onPlay)
            .padding(AuraSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArtwork(
            url = track.highResThumbnail,
            modifier = Modifier.size(AuraSizes.featuredArtwork),
            shape = AuraRadii.artworkLarge,
        )
        Spacer(Modifier.width(AuraSpacing.md))
        // weight 1f gives the text column the width left over beside the fixed-size artwork, so
        // long titles wrap or are cut off instead of pushing the card wider.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(weight = 1f),
        ) {
            Text(
                text = "in the spotlight",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(AuraSpacing.xxs))
            Text(
                text = track.displayTitle,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(AuraSpacing.xxs))
            Text(
                text = track.displayArtist,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(AuraSpacing.sm))
            Row(
                horizontalArrangement = Arrangement.spacedBy(AuraSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // the button calls the same onPlay as the card and is held to at least the minimum
                // touch target height.
                Button(
                    onClick = onPlay,
                    modifier = Modifier
                        .defaultMinSize(minHeight = AuraSizes.minTouchTarget),
                    shape = AuraRadii.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                    contentPadding = PaddingValues(horizontal = AuraSpacing.md),
                ) {
                    ListenLabel()
                }
                // the radio control has its own click handler, so a tap on it starts radio instead
                // of triggering the card's play action.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                        .madGlass(shape = AuraRadii.pill)
                        .clickable(onClick = onStartRadio)
                        .padding(horizontal = AuraSpacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // the icon carries the only label for the radio control, so its content
                        // description is what screen readers announce.
                        Icon(
                            imageVector = Icons.Rounded.Radio,
                            contentDescription = "start radio",
                            modifier = Modifier.size(AuraSizes.iconSm),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}
