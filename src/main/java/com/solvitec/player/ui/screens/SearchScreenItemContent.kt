/*
 * Draws the search header inside a lazy list item: a title, a subtitle, and a glass-styled bar
 * holding a text field and context-sensitive trailing actions. The composable keeps no state of
 * its own. The text always comes from browseState.searchQuery, and edits flow out through
 * onQueryChange. Submission happens from the keyboard's search action or the arrow button, which
 * clear focus and call onSubmitSearch(null). The paste button instead writes the clipboard text
 * into the query and submits that text directly.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import com.solvitec.player.ui.BrowseUiState
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass
import com.solvitec.player.ui.theme.neonFill

/**
 * The field is controlled, because its value is read straight from browseState.searchQuery. If the
 * caller does not store what onQueryChange delivers, typed characters never appear.
 */
@Composable
internal fun LazyItemScope.SearchBarHeader(
    browseState: BrowseUiState,
    clipboardManager: ClipboardManager,
    focusManager: FocusManager,
    onQueryChange: (String) -> Unit,
    onSubmitSearch: (String?) -> Unit,
    onClearSearch: () -> Unit,
  ) {
    Column(
      modifier = Modifier.padding(horizontal = AuraSpacing.md),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "search",
        style = MaterialTheme.typography.headlineLarge,
        color = MaterialTheme.colorScheme.onBackground,
      )
      Spacer(Modifier.height(AuraSpacing.xxs))
      Text(
        text = "discover a new mix or play a favorite",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.height(AuraSpacing.sm))
      // Minimum height keeps the bar at least one touch target tall. The padding is uneven, with
      // md at the start and xxs at the end, so the touch-sized trailing buttons sit near the right
      // edge.
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .defaultMinSize(minHeight = AuraSizes.minTouchTarget)
            .madGlass(AuraRadii.navDock, true)
            .padding(
              start = AuraSpacing.md,
              end = AuraSpacing.xxs,
              top = AuraSpacing.xxs,
              bottom = AuraSpacing.xxs,
            ),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // ── Static leading icon ──────────────────────────────────
        val iconTint =
          if (browseState.searchQuery.isNotBlank()) MaterialTheme.colorScheme.primary
          else MaterialTheme.colorScheme.onSurfaceVariant
        // The icon is decorative, so it has no content description. Its tint turns primary once
        // the query holds a non-whitespace character, while a query of only spaces keeps the muted
        // tint.
        Icon(
          imageVector = Icons.Rounded.Search,
          contentDescription = null,
          tint = iconTint,
          modifier = Modifier.size(AuraSizes.iconSm),
        )

        Spacer(Modifier.width(AuraSpacing.sm))

        // ── Text field (takes remaining space) ───────────────────
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
          // This checks isEmpty, not isBlank. With a query of "  ", the placeholder hides, yet the
          // action area below still treats the query as blank and shows the paste button.
          if (browseState.searchQuery.isEmpty()) {
            // The placeholder is drawn first in the Box, so the text field is stacked on top of it
            // at the same CenterStart position.
            Text(
              text = "song, artist or link…",
              style = MaterialTheme.typography.bodyLarge,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
          }
          // The keyboard search action clears focus before submitting and passes null, which
          // matches the arrow button.
          BasicTextField(
            value = browseState.searchQuery,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle =
              MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions =
              KeyboardActions(
                onSearch = {
                  focusManager.clearFocus()
                  onSubmitSearch(null)
                }
              ),
          )
        }

        // ── Action area ──────────────────────────────────────────
        if (browseState.searchQuery.isNotBlank()) {
          // Text present → clear button + accent search CTA
          IconButton(
            onClick = onClearSearch,
            modifier = Modifier.size(AuraSizes.minTouchTarget),
          ) {
            // Clear only calls onClearSearch and leaves focus as it is, unlike the two submit
            // paths.
            Icon(
              imageVector = Icons.Rounded.Close,
              contentDescription = "clear search",
              tint = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.size(AuraSizes.iconSm),
            )
          }
          // Modifier order sets the shape. A box of size S with padding p yields an inner area S −
          // 2p wide. That area is clipped to a pill, and both the fill and the tap target are
          // confined to it.
          Box(
            modifier =
              Modifier.size(AuraSizes.minTouchTarget)
                .padding(AuraSpacing.xxs)
                .clip(AuraRadii.pill)
                .neonFill()
                .clickable {
                  // Focus is cleared before submitting, the same order as the keyboard path.
                  focusManager.clearFocus()
                  onSubmitSearch(null)
                },
            contentAlignment = Alignment.Center,
          ) {
            // This icon uses onPrimary, not the onSurfaceVariant tint of the other action icons.
            Icon(
              imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
              contentDescription = "search",
              tint = MaterialTheme.colorScheme.onPrimary,
              modifier = Modifier.size(AuraSizes.iconSm),
            )
          }
        } else {
          // No text → paste from clipboard
          IconButton(
            onClick = {
              val clip = clipboardManager.getText()?.text?.trim().orEmpty()
              if (clip.isNotBlank()) {
                // A null or whitespace-only clipboard trims to "", so the tap does nothing. For
                // example, "  hello\n" becomes "hello", which is written to the query and then
                // submitted.
                onQueryChange(clip)
                focusManager.clearFocus()
                // The text is passed explicitly because the browseState captured in this click
                // still holds the old, blank query, so a null submit could not see "hello".
                onSubmitSearch(clip)
              }
            },
            modifier = Modifier.size(AuraSizes.minTouchTarget),
          ) {
            Icon(
              imageVector = Icons.Rounded.ContentPaste,
              contentDescription = "paste from clipboard",
              tint = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.size(AuraSizes.iconSm),
            )
          }
        }
      }
      // This adds the same sm gap below the bar as the one between the subtitle and the bar.
      Spacer(Modifier.height(AuraSpacing.sm))
    }
  }
