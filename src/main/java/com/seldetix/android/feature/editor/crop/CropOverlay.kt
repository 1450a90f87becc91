/*
 * Draws a bitmap fitted inside the available space and lets the user edit a crop rectangle that is
 * stored as fractions of the photo. The local frame function computes the fitted image rectangle.
 * The drawing code and both gesture callbacks use it, so touch points and drawn edges share one
 * mapping. At drag start the touch point picks a corner or the interior. Each later drag step
 * turns the pixel delta into fractions, updates the rectangle and reports it through
 * onCropRectChanged. The caller must pass the new values back in before the overlay will move.
 */
package com.seldetix.android.feature.editor.crop

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The photo fitted to the box with the crop rectangle (fractions of the photo) over it. Dragging
 * inside moves the rectangle, dragging a corner resizes it, keeping [aspectRatio] (width / height
 * in pixels) when one is given.
 */
@Composable
internal fun CropOverlay(
    bitmap: Bitmap,
    cropX: Float,
    cropY: Float,
    cropW: Float,
    cropH: Float,
    onCropRectChanged: (Float, Float, Float, Float) -> Unit,
    modifier: Modifier = Modifier,
    aspectRatio: Float? = null,
) {
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // pointerInput restarts only when bitmap changes. rememberUpdatedState lets that long-lived
    // block read the caller's latest crop values and ratio instead of the ones it captured when it
    // started.
    val rect by rememberUpdatedState(floatArrayOf(cropX, cropY, cropW, cropH))
    val ratio by rememberUpdatedState(aspectRatio)
    // Holds the gesture mode chosen in onDragStart. It goes back to NONE when the drag ends or is
    // cancelled, and while it is NONE the drag steps do nothing.
    var drag by remember { mutableStateOf(CropDrag.NONE) }

    fun frame(size: Size): Rect {
        // Example: a 4000x3000 bitmap in a 1000x1000 box gives scale 0.25 and a 1000x750 frame,
        // placed 125 from the top.
        val scale = min(size.width / bitmap.width, size.height / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        return Rect(Offset((size.width - w) / 2, (size.height - h) / 2), Size(w, h))
    }

    Canvas(
        modifier.pointerInput(bitmap) {
            val handle = 28.dp.toPx()
            detectDragGestures(
                onDragStart = { at ->
                    val f = frame(Size(size.width.toFloat(), size.height.toFloat()))
                    val (x, y, w, h) = rect.toList()
                    val l = f.left + x * f.width; val t = f.top + y * f.height
                    val r = l + w * f.width; val b = t + h * f.height
                    fun near(px: Float, py: Float) = abs(at.x - px) < handle && abs(at.y - py) < handle
                    drag = when {
                        // Corners are tested before the interior and in this order. When a small
                        // rectangle makes the corner zones overlap, the earlier corner wins.
                        near(l, t) -> CropDrag.TL
                        near(r, t) -> CropDrag.TR
                        near(l, b) -> CropDrag.BL
                        near(r, b) -> CropDrag.BR
                        at.x in l..r && at.y in t..b -> CropDrag.MOVE
                        else -> CropDrag.NONE
                    }
                },
                onDragEnd = { drag = CropDrag.NONE },
                onDragCancel = { drag = CropDrag.NONE },
            ) { change, amount ->
                if (drag == CropDrag.NONE) return@detectDragGestures
                // Consuming the change stops parent scroll containers or other handlers from also
                // acting on this drag.
                change.consume()
                val f = frame(Size(size.width.toFloat(), size.height.toFloat()))
                // Dividing by the frame size turns the pixel delta into fractions of the photo.
                // Example: a 50px drag across a 1000px-wide frame adds 0.05 to x.
                val dx = amount.x / f.width
                val dy = amount.y / f.height
                var (x, y, w, h) = rect.toList()
                val minSize = 0.05f
                when (drag) {
                    CropDrag.MOVE -> {
                        // The offset is clamped and the size left unchanged, so moving never
                        // pushes the rectangle past the photo's edges.
                        x = (x + dx).coerceIn(0f, 1f - w)
                        y = (y + dy).coerceIn(0f, 1f - h)
                    }
                    else -> {
                        val left = drag == CropDrag.TL || drag == CropDrag.BL
                        val top = drag == CropDrag.TL || drag == CropDrag.TR
                        val right = x + w
                        val bottom = y + h
                        // Left and top handles grow the box when dragged the opposite way, so
                        // their delta is subtracted. The upper limit keeps the far edge inside the
                        // photo, and 0.05 is the smallest side allowed.
                        var nw = (if (left) w - dx else w + dx).coerceIn(minSize, if (left) right else 1f - x)
                        var nh = (if (top) h - dy else h + dy).coerceIn(minSize, if (top) bottom else 1f - y)
                        ratio?.let { r ->
                            // Height follows width so the box keeps r in pixels; both shrink to fit.
                            val pixelRatio = r * bitmap.height / bitmap.width
                            nh = nw / pixelRatio
                            val maxH = if (top) bottom else 1f - y
                            if (nh > maxH) { nh = maxH; nw = nh * pixelRatio }
                        }
                        // Left and top handles keep the opposite edge fixed, so the origin is
                        // recomputed from right and bottom. Right and bottom handles keep the
                        // origin as it is.
                        x = if (left) right - nw else x
                        y = if (top) bottom - nh else y
                        w = nw
                        h = nh
                    }
                }
                onCropRectChanged(x, y, w, h)
            }
        },
    ) {
        val f = frame(size)
        drawImage(
            image,
            dstOffset = IntOffset(f.left.roundToInt(), f.top.roundToInt()),
            dstSize = IntSize(f.width.roundToInt(), f.height.roundToInt()),
        )
        val l = f.left + cropX * f.width
        val t = f.top + cropY * f.height
        val w = cropW * f.width
        val h = cropH * f.height
        val shade = Color.Black.copy(alpha = 0.55f)
        // These four rectangles shade the frame above, below, left and right of the crop, and
        // leave the crop area itself unshaded.
        drawRect(shade, Offset(f.left, f.top), Size(f.width, t - f.top))
        drawRect(shade, Offset(f.left, t + h), Size(f.width, f.bottom - t - h))
        drawRect(shade, Offset(f.left, t), Size(l - f.left, h))
        drawRect(shade, Offset(l + w, t), Size(f.right - l - w, h))
        drawRect(Color.White, Offset(l, t), Size(w, h), style = Stroke(2f))
        val corner = 10f
        // The handle squares are centred on each corner and measured in raw pixels, unlike the
        // 28dp touch zone used to pick them.
        listOf(Offset(l, t), Offset(l + w, t), Offset(l, t + h), Offset(l + w, t + h)).forEach {
            drawRect(Color.White, it - Offset(corner, corner), Size(corner * 2, corner * 2))
        }
    }
}
