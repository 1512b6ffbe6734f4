/*
 * Click handler that, when invoked, passes its stored mood to onSelectMood and does nothing else.
 */
package com.solvitec.player.ui.screens

import com.solvitec.player.model.MoodCategory

private class MoodChipSecondaryClick(
    private val onSelectMood: (MoodCategory) -> Unit,
    private val mood: MoodCategory,
) : () -> Unit {
    override fun invoke() {
        onSelectMood(mood)
    }
}
