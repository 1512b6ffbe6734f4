/*
 * Builds the home list's header item: a row holding the enlarged launcher logo, a weighted column
 * with the brand label above the greeting, and a settings button, followed by a small vertical
 * gap.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvitec.player.R
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

/**
 * The greeting is shown as the headline and onOpenSettings is the settings button's click handler.
 */
@Composable
internal fun LazyItemScope.HomeHeader(onOpenSettings: () -> Unit, greeting: String) {
    // Header row: logo, brand label over the greeting, settings button
    // Children are placed left to right and centred vertically, so the 58 dp logo and the
    // two-line text column share one centre line.
    Row(Modifier.fillMaxWidth().padding(horizontal = AuraSpacing.md), Arrangement.Start, Alignment.CenterVertically) {
        // With a 58 dp frame and 1.55 scaling, the logo is drawn about 89.9 dp wide and the clip
        // trims it back to 58 dp; the null content description marks it as decorative.
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(58.dp).clip(AuraRadii.artwork).graphicsLayer {
            // Enlarge the launcher foreground so it fills its clipped frame
            scaleX = 1.55f
            scaleY = 1.55f
        })
        Spacer(Modifier.width(AuraSpacing.sm))
        // weight(1f) gives the text column all the width left after the logo, the spacer and the
        // settings button, which lets a long greeting ellipsize instead of pushing the button
        // off screen.
        // Column children stack from the top and align to the start edge, placing the brand
        // label directly above the greeting.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text(
                text = "TRILOX",
                color = MaterialTheme.colorScheme.secondary,
                letterSpacing = 3.sp,
                style = MaterialTheme.typography.labelSmall,
            )
            // The greeting is clamped to one line with an ellipsis, so its length never changes the
            // header's height.
            Text(
                text = greeting,
                color = MaterialTheme.colorScheme.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        // The button is sized to the minimum touch target with the pill glass look, and its icon
        // is the shared settings icon composable.
        IconButton(
            onClick = onOpenSettings,
            modifier = Modifier.size(AuraSizes.minTouchTarget).madGlass(AuraRadii.pill),
            content = { SettingsAndSoundIcon() },
        )
    }
    // This gap sits below the row inside the same item, separating the header from whatever
    // the list shows next.
    Spacer(Modifier.height(AuraSpacing.sm))
}
