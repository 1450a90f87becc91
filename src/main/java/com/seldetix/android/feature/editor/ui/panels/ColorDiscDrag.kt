package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel
import kotlin.math.PI
import kotlin.math.atan2

suspend fun AwaitPointerEventScope.colorDiscDrag(
    vm: EditorViewModel,
    lastHue: State<Float>,
    onChange: State<(Float, Float) -> Unit>
) {
    val down = awaitFirstDown()
    val center = Offset(size.width / 2f, size.height / 2f)
    val radius = minOf(size.width, size.height) / 2f - 12.dp.toPx()
    // Touches farther than 8 dp past the disc edge return unconsumed, so no wheel edit starts and
    // other handlers still get the pointer.
    if ((down.position - center).getDistance() > radius + 8.dp.toPx()) return@colorDiscDrag
    // Only lifting the pointer sets finished. Any other exit, such as a second pointer, a change
    // consumed elsewhere or cancellation, ends the edit with true.
    down.consume(); vm.beginWheelEdit(); var finished = false
    try {
        fun update(position: Offset) {
            val delta = position - center
            val distance = (delta.getDistance() / radius).coerceIn(0f, 1f)
            // Close to the centre the previous hue is kept and the saturation drops to zero.
            val hue = if (distance < 0.015f) lastHue.value else ((atan2(-delta.y, delta.x) * 180f / PI.toFloat() + 360f) % 360f)
            // Saturation grows with the square of distance, so a point halfway out gives 25.
            onChange.value(hue, if (distance < 0.015f) 0f else (distance * distance) * 100f)
        }
        update(down.position)
        while (true) {
            val event = awaitPointerEvent()
            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.size != 1 || tracked.isConsumed) break
            update(tracked.position); tracked.consume(); if (!tracked.pressed) { finished = true; vm.finishWheelEdit(); break }
        }
    } finally { if (!finished) vm.finishWheelEdit(true) }
}
