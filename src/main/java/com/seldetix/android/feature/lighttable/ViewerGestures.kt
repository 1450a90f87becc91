/*
 * Reads one pointer gesture on the photo viewer and turns it into zoom and pan updates. Events are
 * read until every pointer lifts. Multi-finger gestures, and any gesture while zoomed in, set a
 * zoom kept between 1 and 4 and a pan passed through the caller's clamp, then consume the changes.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.zoomAndPan(
    onZoom: (Float) -> Unit,
    onPan: (Offset) -> Unit,
    loupeBounds: MutableState<Rect>,
    viewport: MutableState<Rect>,
    currentZoom: State<Float>,
    clamp: State<(Offset, Float) -> Offset>,
    currentPan: State<Offset>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Gestures that start on the loupe are left to the loupe itself.
    val insideLoupe = loupeBounds.value.contains(down.position + viewport.value.topLeft)
    if (insideLoupe) {
        return
    }
    do {
        val event = awaitPointerEvent()
        val changes = event.changes
        val consumed = changes.any { it.isConsumed }
        if (consumed) {
            return
        }
        val fingers = changes.count { change -> change.pressed }
        // One finger pans only when zoomed past 1.01. For example, zoom 2 with a pinch factor of 3
        // gives 6, which is clamped to 4.
        if (fingers > 1 || currentZoom.value > 1.01f) {
            val nextZoom = (currentZoom.value * event.calculateZoom()).coerceIn(1f, 4f)
            onZoom(nextZoom)
            val nextPan = clamp.value(currentPan.value + event.calculatePan(), nextZoom)
            onPan(nextPan)
            changes.forEach { change ->
                change.consume()
            }
        }
    } while (event.changes.any { change -> change.pressed })
}
