/*
 * Shows the active mood's title as a lowercased headline, followed by a small gap.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvitec.player.model.MoodCategory
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.ActiveMoodHeader(
    activeMood: MoodCategory?,
) {
    // When there is no active mood, the fallback "mix" is used. Either text is then lowercased, so
    // "Chill" becomes "chill".
    Text(
        text = (activeMood?.title ?: "mix").lowercase(),
        modifier = Modifier.padding(horizontal = AuraSpacing.md),
        style = MaterialTheme.typography.headlineMedium,
        color = MaterialTheme.colorScheme.onBackground,
    )
    Spacer(Modifier.height(AuraSpacing.xs))
}
