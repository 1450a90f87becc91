package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Drag body for [MixerSlider]. Claims the pointer on the first down and
 * begins a mixer edit. On release the edit is finished normally; if the
 * gesture is interrupted (pointer lost, extra pointers, consumed elsewhere)
 * or fails, the edit is finished with `true`.
 */
private suspend fun AwaitPointerEventScope.trackMixerSlider(
    vm: EditorViewModel,
    rtl: Boolean,
    delegate: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    vm.beginMixerEdit()
    var finished = false
    try {
        updateMixerValue(rtl, delegate, down.position.x)
        var event = awaitPointerEvent()
        while (true) {
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // A second pointer, or another handler consuming the change, ends the drag as
            // interrupted.
            if (event.changes.size != 1 || change.isConsumed) break
            updateMixerValue(rtl, delegate, change.position.x)
            change.consume()
            // The release position is applied first, so it counts before finishing.
            if (!change.pressed) {
                vm.finishMixerEdit()
                finished = true
                break
            }
            event = awaitPointerEvent()
        }
    } finally {
        // Runs on break, exception or cancellation; `finished` stops a released drag being
        // finished twice.
        if (!finished) {
            vm.finishMixerEdit(true)
        }
    }
}

/** Maps the horizontal pointer position to a mixer value in [-100, 100]. */
private fun AwaitPointerEventScope.updateMixerValue(
    rtl: Boolean,
    delegate: State<(Float) -> Unit>,
    x: Float,
) {
    val thumbPadPx = 8.dp.toPx()
    val w = size.width.toFloat()
    val track = w - thumbPadPx * 2f
    // With pad 8px and width 216px, track is 200; x = 108 gives raw 0.5, v = 0. The 1px floor
    // avoids dividing by zero.
    val raw = ((x - thumbPadPx) / track.coerceAtLeast(1f)).coerceIn(0f, 1f)
    val fraction = if (rtl) 1f - raw else raw
    val v = fraction * 200f - 100f
    delegate.value(v)
}
