/*
 * Reduces a 16-bit RGBA frame to a 48×32 grid of mean luma values plus an opacity flag, then
 * judges whether an actual frame looks like a reference. capture reads only the sampled rows.
 * compatible rejects frames that are transparent, that lost a band of lit rows, or that flattened
 * while correlating weakly with the reference.
 */
package com.seldetix.android.engine.host

import com.seldetix.android.engine.Rgba16Source
import kotlin.math.sqrt

object RenderAppearance {
    private const val COLUMNS = 48
    private const val ROWS = 32

    data class Signature(val luma: DoubleArray, val opaque: Boolean)

    // Each cell holds the mean luma of 2x2 samples, normalized to 0..1.
    fun capture(source: Rgba16Source, check: () -> Unit): Signature {
        val values = DoubleArray(COLUMNS * ROWS)
        val row = ShortArray(source.width * 4)
        var opaque = true
        for (sampleRow in 0 until ROWS) {
            repeat(2) { yOffset ->
                check()
                // Samples sit at a quarter and three quarters of each cell, so with height 640
                // sample row 0 reads rows 5 and 15. check runs before each of the 64 row reads.
                val y = (((sampleRow + (yOffset + 0.5) / 2.0) * source.height) / ROWS)
                    .toInt().coerceIn(0, source.height - 1)
                source.readRows(y, 1, row)
                for (sampleColumn in 0 until COLUMNS) {
                    repeat(2) { xOffset ->
                        val x = (((sampleColumn + (xOffset + 0.5) / 2.0) * source.width) / COLUMNS)
                            .toInt().coerceIn(0, source.width - 1)
                        val pixel = x * 4
                        // Uses Rec. 709 channel weights, and dividing each sample by 4 × 65535
                        // turns the four additions into their average.
                        values[sampleRow * COLUMNS + sampleColumn] +=
                            ((row[pixel].toInt() and 0xffff) * 0.2126 +
                                (row[pixel + 1].toInt() and 0xffff) * 0.7152 +
                                (row[pixel + 2].toInt() and 0xffff) * 0.0722) / (65535.0 * 4.0)
                        if ((row[pixel + 3].toInt() and 0xffff) != 65535) opaque = false
                    }
                }
            }
        }
        return Signature(values, opaque)
    }

    fun compatible(reference: Signature, actual: Signature): Boolean {
        if (!reference.opaque || !actual.opaque) return false
        val a = reference.luma
        val b = actual.luma
        val meanA = a.average()
        val meanB = b.average()
        var varianceA = 0.0
        var varianceB = 0.0
        var covariance = 0.0
        repeat(a.size) { index ->
            val first = a[index] - meanA
            val second = b[index] - meanB
            varianceA += first * first
            varianceB += second * second
            covariance += first * second
        }
        // A nearly flat reference cannot be told apart.
        if (varianceA / a.size < 0.0004) return true
        // Pearson correlation, where an actual frame with no variation counts as uncorrelated.
        val correlation = if (varianceB == 0.0) 0.0 else covariance / sqrt(varianceA * varianceB)
        // Longest run of rows that are lit in the reference but dark in the actual frame.
        var missing = 0
        var maximumMissing = 0
        for (row in 0 until ROWS) {
            var references = 0.0
            var actuals = 0.0
            for (column in 0 until COLUMNS) {
                val index = row * COLUMNS + column
                references += a[index]
                actuals += b[index]
            }
            // A row counts as lit when its mean exceeds 0.025 and as dark when its mean is below
            // 0.002.
            if (references / COLUMNS > 0.025 && actuals / COLUMNS < 0.002) missing++ else missing = 0
            maximumMissing = maxOf(maximumMissing, missing)
        }
        if (maximumMissing >= 8 && correlation < 0.25) return false
        // Also rejects an actual frame whose variance is under 0.5% of the reference's when the
        // correlation is weak.
        return !(varianceB < varianceA * 0.005 && correlation < 0.25)
    }
}
