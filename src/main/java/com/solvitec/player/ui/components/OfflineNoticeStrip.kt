/*
 * A strip telling that the device is offline, with a retry button.
 */
package com.solvitec.player.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

@Composable
fun OfflineNoticeStrip(onRetry: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AuraSpacing.md)
            .madGlass(tint = MaterialTheme.colorScheme.error)
            .padding(horizontal = AuraSpacing.sm, vertical = AuraSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.CloudOff, null, tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(AuraSpacing.xs))
        Text("you're offline", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onRetry) { Text("retry") }
    }
}
