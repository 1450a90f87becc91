/*
 * Draws two bitmaps into one canvas, letterboxed in the same box, with a vertical divider between
 * them. A horizontal drag moves the divider. The drag gesture writes a fraction into local state,
 * and the draw pass reads that fraction to clip each image to its side.
 */
package com.seldetix.android.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt

/** Split comparison: [before] left of a draggable divider, [after] right of it, both fitted to the box. */
@Composable
fun BeforeAfterPreview(before: Bitmap, after: Bitmap, modifier: Modifier = Modifier) {
    // split is the divider's position as a fraction of the canvas width, starting at the middle.
    // It lives through recomposition but is not saved.
    var split by remember { mutableFloatStateOf(.5f) }
    // Keyed on the bitmap, so a new Bitmap object rebuilds its ImageBitmap wrapper while an
    // unchanged one is reused.
    val beforeImage = remember(before) { before.asImageBitmap() }
    val afterImage = remember(after) { after.asImageBitmap() }
    Canvas(
        modifier.pointerInput(Unit) {
            // Each drag event sets the divider to the pointer's x divided by the width, clamped to
            // 0..1, so dragging past either edge pins it there.
            detectHorizontalDragGestures { change, _ ->
                split = (change.position.x / size.width).coerceIn(0f, 1f)
            }
        },
    ) {
        // Both images are fitted using the after bitmap's size. For example, a 1000x500 after
        // image in a 400x400 canvas gives scale 0.4, a 400x200 box and an offset of (0,100). A
        // before image of another aspect ratio is stretched into that box.
        val scale = min(size.width / after.width, size.height / after.height)
        val w = (after.width * scale).roundToInt()
        val h = (after.height * scale).roundToInt()
        val at = IntOffset(((size.width - w) / 2).roundToInt(), ((size.height - h) / 2).roundToInt())
        val x = size.width * split
        // Both clips split at the same x, so each column shows exactly one image. The line is
        // drawn last so it stays on top.
        clipRect(right = x) { drawImage(beforeImage, dstOffset = at, dstSize = IntSize(w, h)) }
        clipRect(left = x) { drawImage(afterImage, dstOffset = at, dstSize = IntSize(w, h)) }
        drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2f)
    }
}
