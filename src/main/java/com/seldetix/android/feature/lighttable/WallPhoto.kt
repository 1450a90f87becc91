package com.seldetix.android.feature.lighttable

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.seldetix.android.core.model.TableGeometry
import com.seldetix.android.core.model.TablePoint

/**
 * A photo on the wall: its [bounds] and [rotation], the corner polygon of
 * the rotated bounds, and the axis-aligned box that bounds that polygon.
 */
data class WallPhoto(
    val index: Int,
    val bounds: Rect,
    val rotation: Float = 0f
) {
    /**
     * Computed once per instance, so a copy with new bounds or rotation gets its own polygon.
     */
    val polygon: List<TablePoint> = TableGeometry.corners(
        bounds.left,
        bounds.top,
        bounds.width,
        bounds.height,
        rotation
    )

    /**
     * Cached so outer() never recomputes the box.
     */
    private val outerBounds = polygonBounds(polygon)

    fun frame(key: String): WallFrame = WallFrame(key, bounds, rotation)

    /** @return Whether [point] lies within the bounds, rotated by [rotation]. */
    fun contains(point: Offset): Boolean = if (rotation == 0f) {
        // Unrotated photos skip the polygon test.
        bounds.contains(point)
    } else {
        TableGeometry.contains(polygon, TablePoint(point.x, point.y))
    }

    /** @return The axis-aligned box of [polygon]. */
    fun outer(): Rect = outerBounds
}
