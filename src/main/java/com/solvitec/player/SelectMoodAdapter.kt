/*
 * Wraps an AuraViewModel as a (MoodCategory) -> Unit function that passes each mood to selectMood.
 */
package com.solvitec.player

import com.solvitec.player.model.MoodCategory
import com.solvitec.player.ui.AuraViewModel

private class SelectMoodAdapter(private val viewModel: AuraViewModel) : (MoodCategory) -> Unit {
    override fun invoke(mood: MoodCategory) {
        viewModel.selectMood(mood)
    }
}
