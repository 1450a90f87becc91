/*
 * Computes where a dragged wall frame should snap so that it sits flush against a neighbour, and
 * returns that position along with the shared edge segment for display. When no frame is rotated,
 * it compares rectangle edges directly and aligns the frame to the neighbour's top, centre or
 * bottom (or left, centre or right). When any frame is rotated, it delegates to polygon joins
 * built from each frame's rotated corners. Among all candidates, the one that moves the frame
 * least is chosen.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.seldetix.android.core.model.TableGeometry
import com.seldetix.android.core.model.TablePoint
import kotlin.math.abs

/**
 * Finds the nearest join of [moving] to another frame within [threshold]:
 * edge snapping with alignment when no frame is rotated, polygon joins
 * otherwise.
 */
internal fun findWallJoin(
    moving: WallFrame,
    others: List<WallFrame>,
    threshold: Float,
): WallJoin? {
    // A non-positive threshold or an empty moving frame never snaps.
    if (threshold <= 0f || moving.bounds.isEmpty) return null
    // The edge path runs only if every frame, the moving one included, has zero rotation; a single
    // rotated frame sends all frames through the polygon path.
    if (moving.rotation == 0f && others.all { it.rotation == 0f }) {
        val mb = moving.bounds
        var best: WallJoin? = null
        var bestDistance = Float.POSITIVE_INFINITY

        // Nearest candidate, used only when it lies within the threshold.
        fun alignment(current: Float, candidates: List<Float>): Float {
            // An empty candidate list would throw, but the callers below always pass three values.
            val nearest = candidates.minBy { abs(it - current) }
            return if (abs(nearest - current) <= threshold) nearest else current
        }

        // Candidates compete on how far the moving top-left would travel; bestDistance spans all
        // other frames, and a tie keeps the earlier offer.
        fun offer(
            other: Rect,
            id: String,
            position: Offset,
            vertical: Boolean,
            fixed: Float,
        ) {
            val right = position.x + mb.width
            val bottom = position.y + mb.height
            val overlapStart = if (vertical) {
                maxOf(position.y, other.top)
            } else {
                maxOf(position.x, other.left)
            }
            val overlapEnd = if (vertical) {
                minOf(bottom, other.bottom)
            } else {
                minOf(right, other.right)
            }
            val shorterSide = if (vertical) {
                minOf(mb.height, other.height)
            } else {
                minOf(mb.width, other.width)
            }
            // The shared edge, measured at the proposed position, must cover at least 30% of the
            // shorter of the two sides along it.
            if (overlapEnd - overlapStart < shorterSide * 0.30f) return
            val distance = (position - mb.topLeft).getDistance()
            if (distance >= bestDistance) return
            bestDistance = distance
            best = WallJoin(
                moving.key,
                id,
                position,
                if (vertical) Offset(fixed, overlapStart) else Offset(overlapStart, fixed),
                if (vertical) Offset(fixed, overlapEnd) else Offset(overlapEnd, fixed),
            )
        }
        for (other in others) {
            val id = other.key
            val ob = other.bounds
            if (id == moving.key || ob.isEmpty) continue
            // Skip frames that already overlap the moving one heavily.
            val overlap = mb.intersect(ob)
            // Frames whose intersection exceeds 26% of the smaller frame's area are not join
            // targets.
            if (!overlap.isEmpty &&
                overlap.width * overlap.height > minOf(mb.width * mb.height, ob.width * ob.height) * 0.26f
            ) continue
            // Example: other spans 0..100 on both axes, and moving is 50×50 at left 104, top 10,
            // with threshold 8. The band is [0, 25, 50]; the nearest is 0, which lies 10 away
            // (more than 8), so top stays 10.
            val verticalBand = listOf(ob.top, ob.center.y - mb.height / 2f, ob.bottom - mb.height)
            val verticalY = alignment(mb.top, verticalBand)
            // Continuing the example: |104−100| = 4, so the offered position is (100, 10). The
            // overlap is 10..60, which is 50 ≥ 15, and the frame moves 4; the joined segment runs
            // from (100, 10) to (100, 60).
            if (abs(mb.left - ob.right) <= threshold) offer(ob, id, Offset(ob.right, verticalY), true, ob.right)
            if (abs(mb.right - ob.left) <= threshold) offer(ob, id, Offset(ob.left - mb.width, verticalY), true, ob.left)
            val horizontalBand = listOf(ob.left, ob.center.x - mb.width / 2f, ob.right - mb.width)
            val horizontalX = alignment(mb.left, horizontalBand)
            // The top and bottom joins mirror the left and right ones, using the horizontal
            // alignment and a segment on the shared horizontal edge.
            if (abs(mb.top - ob.bottom) <= threshold) offer(ob, id, Offset(horizontalX, ob.bottom), false, ob.bottom)
            if (abs(mb.bottom - ob.top) <= threshold) offer(ob, id, Offset(horizontalX, ob.top - mb.height), false, ob.top)
        }
        return best
    }

    val movingCorners = moving.polygon()
    // Each neighbour yields at most one join, whose delta shifts the current top-left; the join
    // moving the frame the shortest distance wins.
    return others
        .filter { it.key != moving.key }
        .mapNotNull { other ->
            TableGeometry.join(movingCorners, other.polygon(), threshold)?.let { join ->
                WallJoin(
                    moving.key,
                    other.key,
                    moving.bounds.topLeft + Offset(join.delta.x, join.delta.y),
                    Offset(join.start.x, join.start.y),
                    Offset(join.end.x, join.end.y),
                )
            }
        }
        .minByOrNull { (it.position - moving.bounds.topLeft).getDistanceSquared() }
}

internal fun WallFrame.polygon(): List<TablePoint> =
    TableGeometry.corners(bounds.left, bounds.top, bounds.width, bounds.height, rotation)

/**
 * Hit-testing uses the rotated corners, so a point inside the bounds but outside the turned frame
 * is not contained.
 */
internal fun WallFrame.contains(point: Offset): Boolean =
    TableGeometry.contains(polygon(), TablePoint(point.x, point.y))

/** Non-empty intersections of [bounds] with lower frames. */
internal fun wallOverlaps(bounds: Rect, lower: List<Rect>): List<Rect> =
    lower.mapNotNull { frame ->
        bounds.intersect(frame).takeIf { !it.isEmpty }
    }
