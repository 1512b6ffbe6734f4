/*
 * A still placeholder shaped like a song row (cover block and two text bars), shown while a list
 * loads.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
fun StaticLoadingRow(modifier: Modifier = Modifier) {
    val fill = MaterialTheme.colorScheme.surfaceVariant
    Row(
        modifier.fillMaxWidth().padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(AuraSizes.songRowArtwork).clip(AuraRadii.artwork).background(fill))
        Spacer(Modifier.width(AuraSpacing.sm))
        Column {
            Box(Modifier.fillMaxWidth(0.6f).height(12.dp).clip(AuraRadii.pill).background(fill))
            Spacer(Modifier.height(AuraSpacing.xs))
            Box(Modifier.fillMaxWidth(0.35f).height(10.dp).clip(AuraRadii.pill).background(fill))
        }
    }
}
