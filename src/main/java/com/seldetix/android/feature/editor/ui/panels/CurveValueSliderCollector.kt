package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Start and Stop interactions are ignored; the callback is read from State at each emit, so a new
 * lambda needs no new collector.
 */
internal class CurveValueSliderCollector(
	private val cancel: State<() -> Unit>
) : FlowCollector<Interaction> {
	override suspend fun emit(value: Interaction) {
		// Run the latest cancel callback when a drag is cancelled.
		if (value is DragInteraction.Cancel) {
			cancel.value()
		}
	}
}
