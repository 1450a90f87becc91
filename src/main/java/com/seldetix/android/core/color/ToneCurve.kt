package com.seldetix.android.core.color

import java.util.Collections
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * An immutable tone curve.
 *
 * A curve is a list of 2 to [MAX_POINTS] [points], fixed to `x = 0` and `x = 1`,
 * that the output tone passes through. The identity curve is the straight line
 * between the two fixed points, so it maps every tone to itself.
 *
 * Between points the curve is a Fritsch–Carlson monotone cubic; input [x] and
 * output [y] both lie in `[0, 1]`.
 */
class ToneCurve private constructor(points: List<CurvePoint>) {

    /** The control points, sorted by [CurvePoint.x] with the ends at `x = 0` and `x = 1`. */
    val points: List<CurvePoint> = points.toList().let(Collections::unmodifiableList)

    /** `true` when the curve leaves every tone where it found it. */
    val isIdentity: Boolean = this.points.all { it.x == it.y }

    // Fritsch–Carlson tangents for the interpolating cubic, computed lazily, so a
    // curve nobody evaluates costs nothing.
    private val tangents: DoubleArray by lazy {
        val n = points.size
        val slope = DoubleArray(n - 1) { i ->
            (points[i + 1].y.toDouble() - points[i].y) / (points[i + 1].x.toDouble() - points[i].x)
        }
        val t = DoubleArray(n)
        // The end points have only one neighbour, so they take that segment's slope.
        t[0] = slope.first()
        t[n - 1] = slope.last()
        for (i in 1 until n - 1) {
            // A point that breaks the monotone run is a turning point: flatten.
            t[i] = if (slope[i - 1] * slope[i] <= 0.0) 0.0 else (slope[i - 1] + slope[i]) / 2
        }
        // Scale down the tangents of any segment where they would overshoot and
        // break monotonicity.
        for (i in 0 until n - 1) {
            // A flat segment must stay flat, so both of its tangents are zeroed. This also avoids
            // dividing by a zero slope below.
            if (slope[i] == 0.0) {
                t[i] = 0.0
                t[i + 1] = 0.0
                continue
            }
            val a = t[i] / slope[i]
            val b = t[i + 1] / slope[i]
            val magnitude = a * a + b * b
            // If the point (a, b) lies outside the circle of radius 3, it is pulled back onto that
            // circle. E.g. a = 3, b = 4 gives scale 0.6, so a = 1.8 and b = 2.4.
            if (magnitude > 9.0) {
                val scale = 3.0 / sqrt(magnitude)
                t[i] = scale * a * slope[i]
                t[i + 1] = scale * b * slope[i]
            }
        }
        t
    }

    /**
     * This curve with the point at [index] moved to ([x], [y]).
     *
     * The end points stay on the ends of the tone range, and an interior point
     * stays between its neighbours. [y] is clamped to `[0, 1]`.
     *
     * @throws IllegalArgumentException if [index] is not one of [points] or a
     * coordinate is not a finite number.
     */
    fun move(index: Int, x: Float, y: Float): ToneCurve {
        // coerceIn lets NaN through unchanged, so non-finite input must be rejected here.
        require(index in points.indices && !x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN())
        val clampedX = when (index) {
            0 -> 0f
            points.lastIndex -> 1f
            else -> x.coerceIn(points[index - 1].x + MIN_GAP, points[index + 1].x - MIN_GAP)
        }
        return of(
            points.mapIndexed { i, p ->
                if (i == index) CurvePoint(clampedX, y.coerceIn(0f, 1f)) else p
            },
        )
    }

    /**
     * This curve with a new point added at ([x], [y]).
     *
     * A point closer than [MIN_GAP] to an existing point, outside `[0.01, 0.99]`,
     * or beyond [MAX_POINTS] is ignored and the curve comes back unchanged.
     */
    fun add(x: Float, y: Float): ToneCurve {
        require(!x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN())
        // Keeps a new point at least MIN_GAP from the fixed ends at 0 and 1.
        if (points.size >= MAX_POINTS || x !in MIN_GAP..0.99f) return this
        if (points.any { abs(it.x - x) < MIN_GAP }) return this
        return of(
            (points + CurvePoint(x, y.coerceIn(0f, 1f))).sortedBy { it.x },
        )
    }

    /**
     * This curve with the interior point at [index] taken out.
     *
     * The end points cannot be removed, so a curve always keeps at least two points.
     */
    fun remove(index: Int): ToneCurve {
        // A two-point curve gives the empty range 1..0, so it always comes back unchanged.
        if (index !in 1..points.lastIndex - 1) return this
        return of(points.filterIndexed { i, _ -> i != index })
    }

    /**
     * The output tone for an input [x], both in `[0, 1]`.
     *
     * Inputs at or beyond the ends take the y of the nearest end point.
     */
    fun evaluate(x: Float): Float {
        // Points on the diagonal give tangents of 1 and a straight cubic, so skipping it gives the
        // same result without computing tangents.
        if (isIdentity) return x.coerceIn(0f, 1f)
        if (x <= 0f) return points.first().y
        if (x >= 1f) return points.last().y
        val m = tangents
        for (i in 0 until points.lastIndex) {
            if (x <= points[i + 1].x) {
                val h = points[i + 1].x.toDouble() - points[i].x
                // Local position in the segment. E.g. with points at x = 0.2 and 0.6, x = 0.3
                // gives h = 0.4 and s = 0.25.
                val s = (x - points[i].x) / h
                val s2 = s * s
                val s3 = s2 * s
                val value = (2 * s3 - 3 * s2 + 1) * points[i].y +
                    (s3 - 2 * s2 + s) * h * m[i] +
                    (-2 * s3 + 3 * s2) * points[i + 1].y +
                    (s3 - s2) * h * m[i + 1]
                // The cubic can stray slightly outside the tone range through rounding.
                return value.coerceIn(0.0, 1.0).toFloat()
            }
        }
        // The last x is 1 and x < 1 here, so the loop always returns before this.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun equals(other: Any?): Boolean =
        other is ToneCurve && points == other.points

    override fun hashCode(): Int = points.hashCode()

    companion object {
        /** The most control points a curve may have. */
        const val MAX_POINTS = 12

        /** The smallest gap kept between neighbouring points along x. */
        const val MIN_GAP = 0.01f

        /** The curve that leaves every tone alone. */
        val IDENTITY: ToneCurve = ToneCurve(listOf(CurvePoint(0f, 0f), CurvePoint(1f, 1f)))

        /**
         * Builds a curve from [points], which must be sorted by [CurvePoint.x]
         * with the ends at `x = 0` and `x = 1`, every coordinate inside `[0, 1]`,
         * and no two neighbouring points nearer than about [MIN_GAP].
         *
         * @throws IllegalArgumentException if [points] is not a valid curve.
         */
        fun of(points: List<CurvePoint>): ToneCurve {
            require(points.size in 2..MAX_POINTS)
            require(points.first().x == 0f && points.last().x == 1f)
            require(points.all { it.x in 0f..1f && it.y in 0f..1f })
            // Slightly below MIN_GAP, so points that move() or add() placed exactly MIN_GAP apart
            // still pass after float rounding.
            require(points.zipWithNext().all { (a, b) -> b.x - a.x >= 0.009999f })
            return ToneCurve(points)
        }
    }
}
