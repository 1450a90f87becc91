/*
 * Provides polygon math for rotated rectangular table items. corners builds a rectangle's four
 * corners and turns them about its centre with rotate. intersect clips one convex polygon against
 * another, and area measures the result. join searches two polygons for facing edges to snap
 * together, and uses intersect and area first to reject pairs that already overlap heavily.
 */
package com.seldetix.android.core.model

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Polygon helpers for placed table items: rotation, containment, clipping, area and edge joins. */
object TableGeometry {
    fun rotate(point: TablePoint, center: TablePoint, degrees: Float): TablePoint {
        // Zero degrees returns the same point untouched, skipping trigonometric rounding.
        if (degrees == 0f) return point
        val radians = Math.toRadians(degrees.toDouble())
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        val p = point - center
        return center + TablePoint(p.x * cosine - p.y * sine, p.x * sine + p.y * cosine)
    }

    fun corners(x: Float, y: Float, width: Float, height: Float, rotation: Float): List<TablePoint> {
        val center = TablePoint(x + width / 2f, y + height / 2f)
        return listOf(TablePoint(x, y), TablePoint(x + width, y), TablePoint(x + width, y + height), TablePoint(x, y + height))
            .map { rotate(it, center, rotation) }
    }

    /**
     * A point counts as inside when it lies on the non-negative cross-product side of every edge,
     * with 1e-3 tolerance, so the result assumes a convex polygon wound consistently in that
     * direction.
     */
    fun contains(polygon: List<TablePoint>, point: TablePoint): Boolean =
        polygon.size >= 3 && polygon.indices.all { index ->
            (polygon[(index + 1) % polygon.size] - polygon[index]).cross(point - polygon[index]) >= -1e-3f
        }

    /** Clips [subject] against each edge of [clip] in turn (Sutherland–Hodgman). */
    fun intersect(subject: List<TablePoint>, clip: List<TablePoint>): List<TablePoint> {
        var output = subject
        for (index in clip.indices) {
            val origin = clip[index]
            val edge = clip[(index + 1) % clip.size] - origin
            if (output.isEmpty()) return emptyList()
            val input = ArrayList<TablePoint>()
            var previous = output.last()
            var previousValue = edge.cross(previous - origin)
            for (current in output) {
                val value = edge.cross(current - origin)
                // When the side test changes between consecutive vertices, the crossing point is
                // interpolated at t = previousValue / (previousValue − value); points on the
                // non-negative side are kept.
                if ((value >= 0f) != (previousValue >= 0f)) input += previous + (current - previous) * (previousValue / (previousValue - value))
                if (value >= 0f) input += current
                previous = current
                previousValue = value
            }
            output = input
        }
        return output
    }

    fun area(polygon: List<TablePoint>): Float {
        if (polygon.size < 3) return 0f
        var sum = 0.0
        for (index in polygon.indices) sum += polygon[index].cross(polygon[(index + 1) % polygon.size]).toDouble()
        // Shoelace sum; the absolute value makes the result independent of winding.
        return abs(sum.toFloat()) / 2f
    }

    data class Join(val delta: TablePoint, val start: TablePoint, val end: TablePoint)

    /**
     * Finds the closest pair of opposing edges within [threshold] and returns the offset that moves
     * [moving] flush against [other], or null when the shapes overlap too much or no edges line up.
     */
    fun join(moving: List<TablePoint>, other: List<TablePoint>, threshold: Float): Join? {
        /**
         * Pairs whose overlap exceeds 26% of the smaller polygon's area are rejected: two squares
         * of area 100 overlapping by 30 return null.
         */
        if (threshold <= 0f || area(intersect(moving, other)) > min(area(moving), area(other)) * 0.26f) return null
        var best: Join? = null
        var bestDistance = Float.POSITIVE_INFINITY
        for (i in moving.indices) {
            val m = moving[i]
            val n = moving[(i + 1) % moving.size] - m
            for (j in other.indices) {
                val o = other[j]
                val edge = other[(j + 1) % other.size] - o
                val length = n.length()
                val otherLength = edge.length()
                if (length < 1e-3f || otherLength < 1e-3f) continue
                val p = edge * (1f / otherLength)
                // Only edges facing in opposite directions (unit dot product at most −0.9999) are
                // candidates.
                if ((n * (1f / length)).dot(p) > -0.9999f) continue
                val normal = TablePoint(p.y, -p.x)
                val distance = (m - o).dot(normal)
                if (!(abs(distance) > threshold) && !(abs(distance) >= bestDistance)) {
                    // The moving edge is projected onto the other edge and clamped to its length,
                    // giving the shared span.
                    val start = max(0f, minOf((m - o).dot(p), (m + n - o).dot(p)))
                    val end = min(otherLength, maxOf((m - o).dot(p), (m + n - o).dot(p)))
                    // The shared span must be at least 30% of the shorter edge: for edges of 100
                    // and 40 it needs 12.
                    if (!(end - start < minOf(length, otherLength) * 0.30f)) {
                        bestDistance = abs(distance)
                        // Shifting by normal × −distance puts the moving vertex exactly on the
                        // other edge's line, since normal has unit length.
                        best = Join(normal * -distance, o + p * start, o + p * end)
                    }
                }
            }
        }
        return best
    }
}
