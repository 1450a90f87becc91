package com.seldetix.android.feature.editor.ui.panels

import android.view.MotionEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.feature.editor.EditorViewModel
import kotlin.math.sqrt

// This excerpt is part 4 of 7 of the curve editor's top-level functions. It holds
// the small state readers and writers for the curve controls, plus the handlers
// for the curve's accessibility actions and for touch input on the curve canvas.
// Members used here but declared in other parts:
// private fun writeSelectedIndex(state: MutableIntState, value: Int)
// private fun writeFocusedIndex(state: MutableIntState, value: Int)
// private fun writeDraggedCurve(state: MutableState<ToneCurve?>, curve: ToneCurve?)
// private fun writeDragIndex(state: MutableIntState, value: Int)
// private fun writePressPosition(state: MutableState<Offset?>, offset: Offset?)

private fun readSelectedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readFocusedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readEditing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHovering(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeHovering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCanvasSize(state: MutableState<IntSize>): IntSize {
    return state.value
}

private fun writeCanvasSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun readDraggedCurve(state: MutableState<ToneCurve?>): ToneCurve? {
    return state.value
}

private fun readDragIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readDragOffset(state: MutableState<Offset>): Offset {
    return state.value
}

private fun writeDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun readPressPosition(state: MutableState<Offset?>): Offset? {
    return state.value
}

private fun readArmed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMoving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeMoving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastTouch(state: MutableState<Offset>): Offset {
    return state.value
}

private fun writeLastTouch(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun onSelectControl(
    model: EditorViewModel,
    index: Int,
    state: MutableIntState,
) {
    // Any open curve edit is closed before the selection changes.
    model.finishCurveEdit()
    writeSelectedIndex(state, index)
}

private fun describeSelected(
    index: Int,
    state: MutableIntState,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = readSelectedIndex(state) == index
}

private fun applyCurveSemantics(
    description: String,
    curve: ToneCurve,
    withActions: Boolean,
    addLabel: String,
    previousLabel: String,
    nextLabel: String,
    model: EditorViewModel,
    curves: ToneCurves,
    channel: CurveChannel,
    state: MutableIntState,
    index: Int,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = description
    // The state read out is the number of points on the curve.
    semantics.stateDescription = curve.points.size.toString()
    if (withActions) {
        semantics.customActions = listOf(
            CustomAccessibilityAction(label = addLabel) {
                // Insert a point in the middle of the widest gap between neighbouring points
                model.beginCurveEdit()
                // zipWithNext is empty for fewer than two points, and maxBy then throws. Points at
                // x 0, 0.3 and 1 give the gap 0.3–1, so x = 0.65.
                val widestGap = curve.points.zipWithNext().maxBy { it.second.x - it.first.x }
                val x = (widestGap.first.x + widestGap.second.x) / 2f
                val next = curve.add(x, curve.evaluate(x))
                model.changeCurves(curves.with(channel, next))
                // If the new x is not found, focus falls back to the first point.
                writeFocusedIndex(state, next.points.indexOfFirst { it.x == x }.coerceAtLeast(0))
                model.finishCurveEdit()
                true
            },
            CustomAccessibilityAction(label = previousLabel) {
                writeFocusedIndex(state, (index - 1).coerceAtLeast(0))
                true
            },
            CustomAccessibilityAction(label = nextLabel) {
                writeFocusedIndex(state, (index + 1).coerceAtMost(curve.points.lastIndex))
                true
            },
        )
    }
}

// Handles touches on the curve canvas; returns whether the event was consumed.
private fun handleCurveTouch(
    enabled: Boolean,
    scale: Float,
    model: EditorViewModel,
    channel: CurveChannel,
    disallowIntercept: RequestDisallowInterceptTouchEvent,
    slop: Float,
    canvasSize: MutableState<IntSize>,
    lastTouch: MutableState<Offset>,
    moving: MutableState<Boolean>,
    armed: MutableState<Boolean>,
    pressPosition: MutableState<Offset?>,
    dragIndex: MutableIntState,
    focusedIndex: MutableIntState,
    dragOffset: MutableState<Offset>,
    draggedCurve: MutableState<ToneCurve?>,
    event: MotionEvent,
): Boolean {
    if (!enabled) return false
    // Pixel coordinates map into [0,1] inside an 18*scale margin. Width and height are floored at
    // 1 so an unmeasured or tiny canvas never divides by zero. With width 300, scale 2 and event.x
    // 150: inset 36, width 228, x = (150-36)/228 = 0.5.
    val inset = 18f * scale
    val width = (readCanvasSize(canvasSize).width - inset * 2f).coerceAtLeast(1f)
    val height = (readCanvasSize(canvasSize).height - inset * 2f).coerceAtLeast(1f)
    // Curve y is flipped because screen y grows downward, so the top edge maps to 1.
    val normalized = Offset(
        x = ((event.x - inset) / width).coerceIn(0f, 1f),
        y = (1f - (event.y - inset) / height).coerceIn(0f, 1f),
    )
    return when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            writeLastTouch(lastTouch, Offset(event.x, event.y))
            writeMoving(moving, false)
            writeArmed(armed, false)
            val curve = model.params.toneCurves.get(channel)
            // The nearest point is found by squared pixel distance. minBy throws on an empty list,
            // so the curve must hold at least one point.
            val index = curve.points.indices.minBy { i ->
                val point = curve.points[i]
                val dx = inset + point.x * width - event.x
                val dy = inset + (1f - point.y) * height - event.y
                dx * dx + dy * dy
            }
            val point = curve.points[index]
            val px = inset + point.x * width
            val py = inset + (1f - point.y) * height
            // A touch within 28*scale pixels of the nearest point grabs that point.
            val inPointThreshold = sqrt((event.x - px) * (event.x - px) + (event.y - py) * (event.y - py)) <= 28f * scale
            // The press position is kept only on a miss. ACTION_UP uses it to turn a tap into a
            // new point.
            writePressPosition(pressPosition, if (inPointThreshold) null else Offset(event.x, event.y))
            if (!inPointThreshold) {
                // Touching the curve near a free quarter mark inserts a point there and starts dragging it
                val gridX = listOf(0.25f, 0.5f, 0.75f).firstOrNull { x ->
                    curve.points.none { kotlin.math.abs(it.x - x) < 0.04f } &&
                        (
                            Offset(inset + x * width, inset + (1f - curve.evaluate(x)) * height) -
                                Offset(event.x, event.y)
                            ).getDistance() <= inset
                }
                if (gridX != null) {
                    val next = curve.add(gridX, curve.evaluate(gridX))
                    // If add leaves the curve unchanged, nothing is armed, but the touch is still
                    // consumed.
                    if (next != curve) {
                        disallowIntercept(true)
                        // Armed means the inserted point lives only in draggedCurve. ACTION_UP
                        // commits it if the finger never moved.
                        writeArmed(armed, true)
                        writePressPosition(pressPosition, null)
                        writeDragIndex(dragIndex, next.points.indexOfFirst { it.x == gridX })
                        writeDraggedCurve(draggedCurve, next)
                        // The grab offset is kept so the point does not jump under the finger. It
                        // later moves by finger delta only.
                        writeDragOffset(
                            dragOffset,
                            Offset(
                                gridX - normalized.x,
                                curve.evaluate(gridX) - normalized.y,
                            ),
                        )
                        model.beginCurveEdit()
                        return true
                    }
                }
                // A miss is consumed so MOVE and UP still arrive, but intercept stays allowed so a
                // parent can still scroll.
                return true
            }
            disallowIntercept(true)
            writeDragIndex(dragIndex, index)
            writeFocusedIndex(focusedIndex, index)
            writeDragOffset(
                dragOffset,
                Offset(
                    curve.points[index].x - normalized.x,
                    curve.points[index].y - normalized.y,
                ),
            )
            writeDraggedCurve(draggedCurve, curve)
            model.beginCurveEdit()
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // Moving latches true once the finger passes slop from the down position. Small jitter
            // never drags a point.
            writeMoving(moving, readMoving(moving) || (Offset(event.x, event.y) - readLastTouch(lastTouch)).getDistance() > slop)
            readDraggedCurve(draggedCurve)?.let { curve ->
                if (readMoving(moving)) {
                    val point = normalized + readDragOffset(dragOffset)
                    val next = curve.move(readDragIndex(dragIndex), point.x, point.y)
                    writeDraggedCurve(draggedCurve, next)
                    writeFocusedIndex(focusedIndex, readDragIndex(dragIndex))
                    model.changeCurves(model.params.toneCurves.with(channel, next))
                }
            }
            // With no drag, moving past slop cancels the pending tap. Control goes back to the
            // parent by returning false.
            if (readDraggedCurve(draggedCurve) == null) {
                readPressPosition(pressPosition)?.let { start ->
                    if ((Offset(event.x, event.y) - start).getDistance() > slop) {
                        writePressPosition(pressPosition, null)
                        disallowIntercept(false)
                        return false
                    }
                }
            }
            true
        }
        // A second finger aborts the gesture the same way a system cancel does.
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
            model.finishCurveEdit(true)
            writePressPosition(pressPosition, null)
            writeDraggedCurve(draggedCurve, null)
            writeArmed(armed, false)
            disallowIntercept(false)
            true
        }
        MotionEvent.ACTION_UP -> {
            if (readDraggedCurve(draggedCurve) != null) {
                // When armed and moved, MOVE already pushed the curve. Only an unmoved tap on a
                // quarter mark needs committing here.
                if (readArmed(armed) && !readMoving(moving)) {
                    val next = readDraggedCurve(draggedCurve)
                    model.changeCurves(model.params.toneCurves.with(channel, next!!))
                    writeFocusedIndex(focusedIndex, readDragIndex(dragIndex))
                }
                model.finishCurveEdit()
            } else if (readPressPosition(pressPosition) != null) {
                val curve = model.params.toneCurves.get(channel)
                val next = curve.add(normalized.x, normalized.y)
                if (next != curve) {
                    model.beginCurveEdit()
                    model.changeCurves(model.params.toneCurves.with(channel, next))
                    // Focus goes to the point nearest in x, because the added point's x may differ
                    // from the tap.
                    writeFocusedIndex(
                        focusedIndex,
                        next.points.indices.minBy { kotlin.math.abs(next.points[it].x - normalized.x) },
                    )
                    model.finishCurveEdit()
                }
            }
            writePressPosition(pressPosition, null)
            writeDraggedCurve(draggedCurve, null)
            writeArmed(armed, false)
            disallowIntercept(false)
            true
        }
        else -> readDraggedCurve(draggedCurve) != null
    }
}
