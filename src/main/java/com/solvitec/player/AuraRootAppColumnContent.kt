/*
 * Draws the app's bottom area: an optional mini player dock stacked above a glass tab bar. It
 * reads the shared state handles it is given during composition, so a change to any of them
 * redraws the area. The player state
 * and the two flags for the expanded player and settings decide whether the dock shows, and the
 * tab list and selected index decide which tab is highlighted. Taps only write back to the shared
 * state: the dock sets isPlayerExpanded to true and a tab sets selectedTab to its index, and
 * whoever holds that state reacts.
 */
package com.solvitec.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.solvitec.player.service.PlayerUiState
import com.solvitec.player.ui.AuraViewModel
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import com.solvitec.player.ui.theme.neonFill

/**
 * The bottom column of [AuraRootApp]: the mini player dock (with slide/fade
 * visibility) stacked above the glass bottom-nav.
 */
@Composable
internal fun AuraRootAppColumnContent(
    playerState: State<PlayerUiState>,
    isPlayerExpanded: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    viewModel: AuraViewModel,
    likedIds: State<Set<String>>,
    tabs: List<NavTab>,
    selectedTab: MutableIntState,
) {
            // The background comes before navigationBarsPadding, so the background colour also
            // fills the inset area under the system navigation bar while the dock and tabs sit
            // above it.
            Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).navigationBarsPadding()) {
                // The dock shows only while a track is loaded and neither the full player nor
                // settings is open. For example, with a track playing and settings opened, the
                // condition is false and the dock slides out. The { it } offset is the dock's full
                // height, so it slides in from below its own bottom edge.
                AnimatedVisibility(
                    visible = playerState.value.currentTrack != null && !isPlayerExpanded.value && !showSettings.value,
                    enter = slideInVertically { it } + fadeIn(),
                    exit = slideOutVertically { it } + fadeOut()
                ) {
                    // Tapping through to the player sets isPlayerExpanded to true, which also
                    // makes the visibility condition above false, so the dock animates away as the
                    // full player opens.
                    DockContent(
                        playerState = playerState,
                        viewModel = viewModel,
                        onNavigateToPlayer = { isPlayerExpanded.value = true },
                        likedIds = likedIds,
                    )
                }

                // bottom nav — glass pill sitting ON the dark surface.
                // each item is an equal-weight (1f) segment so the pill fills evenly.
                // active tab gets a neon fill; inactive tabs stay transparent over the pill.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = AuraSpacing.md,
                            top = AuraSpacing.xs,
                            end = AuraSpacing.md,
                            bottom = AuraSpacing.xs
                        )
                        .madGlass(shape = AuraRadii.navDock, elevated = true)
                        .padding(
                            horizontal = AuraSpacing.xs,
                            vertical = AuraSpacing.xxs
                        ),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A tab's position in the list is the value stored in selectedTab, so
                    // reordering the list changes which index each tab maps to. If selectedTab
                    // holds a value matching no index, no tab gets the neon fill.
                    tabs.forEachIndexed { index, tab ->
                        val selected = selectedTab.intValue == index
                        // one clickable per tab; the neon fill is the only selection layer
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
                                .clip(AuraRadii.pill)
                                .then(if (selected) Modifier.neonFill() else Modifier)
                                .selectable(selected) { selectedTab.intValue = index }
                                // padding INSIDE clickable so the pill-shaped ripple stays
                                // bounded to the tab region
                                .padding(vertical = AuraSpacing.xxs),
                            // center icon + label inside each tab
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // on the selected tab the icon takes onPrimary so it reads over
                            // the neon fill, matching the selected label
                            Icon(
                                tab.icon,
                                contentDescription = tab.label,
                                modifier = Modifier.size(AuraSizes.iconMd),
                                tint = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // This spacer adds a small fixed gap between the icon and its label
                            // within the centered tab cell.
                            Spacer(Modifier.height(AuraSpacing.xxs))
                            // With maxLines = 1, a long label is cut off on a single line rather
                            // than wrapping inside its equal-weight cell.
                            Text(
                                tab.label,
                                // same flip as the icon
                                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
    }
