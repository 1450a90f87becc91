package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel

suspend fun AwaitPointerEventScope.sliderDrag(vm: EditorViewModel, range: ClosedFloatingPointRange<Float>, rtl: Boolean, onChange: State<(Float) -> Unit>) {
    val down = awaitFirstDown(); down.consume(); vm.beginWheelEdit()
    // This stays false on every exit except a pointer lift.
    var finished = false
    try {
        fun update(x: Float) {
            val inset = 8.dp.toPx()
            // There is an 8 dp inset at each end, and the width is held at 1 or more to avoid
            // dividing by zero. Width 216 px with an 8 px inset puts x=108 at 0.5.
            val fraction = ((x - inset) / (size.width - inset * 2f).coerceAtLeast(1f)).coerceIn(0f, 1f)
            // In right-to-left layouts the fraction is mirrored, so the right end maps to
            // range.start.
            onChange.value(range.start + (if (rtl) 1f - fraction else fraction) * (range.endInclusive - range.start))
        }
        update(down.position.x)
        while (true) {
            val event = awaitPointerEvent()
            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.size != 1 || tracked.isConsumed) break
            update(tracked.position.x); tracked.consume(); if (!tracked.pressed) { finished = true; break }
        }
    } finally { if (!finished) vm.finishWheelEdit(true) else vm.finishWheelEdit() }
}
