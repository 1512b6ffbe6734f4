/*
 * Renders one active-download row by index, passing the download and a cancel callback bound to it
 * into ActiveDownloadRow with fixed padding.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solvitec.player.model.ActiveDownload
import com.solvitec.player.ui.theme.AuraSpacing

@Composable
internal fun LazyItemScope.ActiveDownloadItemContent(
    items: List<ActiveDownload>,
    onCancelActive: (String) -> Unit,
    index: Int,
) {
        val activeDownload = items[index]
        // The action captures this row's download, so cancel targets the item shown even if the
        // list later changes.
        val cancelActive = CancelActiveDownloadAction(onCancelActive, activeDownload)

        ActiveDownloadRow(
            download = activeDownload,
            onCancel = cancelActive,
            modifier = Modifier.padding(horizontal = AuraSpacing.md, vertical = AuraSpacing.xxs),
        )
}
