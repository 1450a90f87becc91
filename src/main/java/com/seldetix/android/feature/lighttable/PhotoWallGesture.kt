/*
 * Handles one pointer gesture on the photo wall, from the first touch until every pointer lifts.
 * The touch point is mapped into wall coordinates to find the photo under it. A one-finger drag
 * past touch slop moves that photo and previews a join with the other frames, while pinches and
 * drags on empty wall pan and zoom the canvas. beginGesture is always paired with finishGesture in
 * the finally block. A photo drag ends with endDrag(true) only when the gesture finishes with all
 * pointers lifted.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.awaitPhotoWallGesture(
    enabled: Boolean, anchor: Offset, state: FilmCanvasState, fit: Float, density: Density,
    loupeBounds: MutableState<Rect>, rootBounds: MutableState<Rect>,
    latestLayout: State<List<WallPhoto>>, latestPhotos: State<List<ViewingPhoto>>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // When disabled, the down is still awaited and then the gesture is ignored, so beginGesture is
    // never called.
    if (!enabled) return
    // loupeBounds is compared in root coordinates, so the local touch position is shifted by this
    // node's root offset first.
    if (loupeBounds.value.contains(down.position + rootBounds.value.topLeft)) return
    var pan = Offset.Zero
    // Screen-to-wall mapping: position 300, anchor 100, pan 0, fit 2 and zoom 1 give wall
    // coordinate 100.
    val centroid = (down.position - anchor - state.pan) / (fit * state.zoom)
    // Searching the layout in reverse means that, where photos overlap, the last one listed is
    // hit.
    val hit = latestLayout.value.asReversed().firstOrNull { it.contains(centroid) }
    val draggedKey = hit?.let { latestPhotos.value[it.index].key }
    state.beginGesture()
    var photoDrag = false; var pinching = false; var dragged = false; var cancelled = true
    try {
        do {
            val event = awaitPointerEvent()
            // If another handler consumed this event, the gesture is abandoned and any photo drag
            // ends uncommitted.
            if (event.changes.any { it.isConsumed }) {
                if (photoDrag) state.endDrag(false)
                return
            }
            val eventPan = event.calculatePan()
            val eventZoom = event.calculateZoom()
            if (event.changes.count { it.pressed } > 1) pinching = true
            pan += eventPan
            val wasDragged = dragged
            // Once set, dragged stays true; it becomes true past touch slop or as soon as a second
            // finger presses.
            dragged = dragged || pan.getDistance() > viewConfiguration.touchSlop || pinching
            if (dragged && event.changes.any { it.pressed }) {
                if (!pinching && draggedKey != null && hit != null) {
                    if (!photoDrag) { state.beginDrag(draggedKey); photoDrag = true }
                    // The first move past the touch slop applies the whole accumulated pan.
                    state.movePhoto(draggedKey, hit.bounds.topLeft, (if (wasDragged) eventPan else pan) / (fit * state.zoom))
                    // The 18dp join distance is divided by fit times zoom so it stays the same on
                    // screen at any zoom.
                    state.previewJoin(findWallJoin(
                        WallFrame(draggedKey, Rect(state.position(draggedKey, hit.bounds.topLeft), hit.bounds.size), hit.rotation),
                        latestLayout.value.map { WallFrame(latestPhotos.value[it.index].key, it.bounds, it.rotation) },
                        with(density) { 18.dp.toPx() } / (fit * state.zoom)))
                } else {
                    // A second finger during a photo drag ends that drag uncommitted and hands the
                    // gesture to canvas pan and zoom.
                    if (photoDrag) { state.endDrag(false); photoDrag = false }
                    state.transform(event.calculateCentroid(), eventPan, eventZoom, anchor)
                }
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
        if (photoDrag) state.endDrag(true)
        cancelled = false
    } finally {
        // This also runs after the early return or coroutine cancellation, when cancelled is still
        // true.
        if (state.draggingKey == draggedKey) state.endDrag(false)
        state.finishGesture(cancelled)
    }
}
