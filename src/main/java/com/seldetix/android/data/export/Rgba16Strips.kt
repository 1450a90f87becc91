/*
 * Converts a 16-bit RGBA source into packed, opaque 8-bit ARGB, one strip of up to 32 rows at a
 * time.
 */
package com.seldetix.android.data.export

import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Rgba16Source

/**
 * Every buffer is allocated once and reused for every strip, so a consumer that needs the argb
 * data later must copy it before returning. In the last, shorter strip, only count × width entries
 * hold new values.
 */
internal class Rgba16Strips(private val source: Rgba16Source, private val grade: Grade) {
    private val rows = minOf(32, source.height)
    private val strip = ShortArray(source.width * rows * 4)
    private val argb = IntArray(source.width * rows)
    private val pixel = FloatArray(3)
    private val nativeRgb = if (grade.usesNativeGrade) FloatArray(source.width * rows * 3) else null

    fun forEach(check: () -> Unit, consume: (startRow: Int, count: Int, argb: IntArray) -> Unit) {
        var y = 0
        while (y < source.height) {
            check(); val count = minOf(rows, source.height - y)
            source.readRows(y, count, strip)
            // When native grading is enabled, it fills three floats per pixel for the rows of this
            // strip.
            nativeRgb?.let { grade.nativeRows(strip, 0, source.width, source.height, y, count, it) }
            if (grade.isIdentity) {
                // Rounded 16-bit to 8-bit channel conversion.
                repeat(source.width * count) { index ->
                    val pixelBase = index * 4
                    // Adding 32,767 before dividing by 65,535 rounds to the nearest value. For
                    // example, 128 gives 65,407 / 65,535 = 0, 129 gives 65,662 / 65,535 = 1, and
                    // 65,535 gives 255.
                    val r = (strip[pixelBase].toInt() and 0xFFFF) * 255 + 32_767
                    val g = (strip[pixelBase + 1].toInt() and 0xFFFF) * 255 + 32_767
                    val b = (strip[pixelBase + 2].toInt() and 0xFFFF) * 255 + 32_767
                    argb[index] = 0xFF000000.toInt() or (r / 65_535 shl 16) or (g / 65_535 shl 8) or (b / 65_535)
                }
            } else repeat(source.width * count) { index ->
                val native = nativeRgb
                if (native != null) {
                    val color = index * 3
                    pixel[0] = native[color]
                    pixel[1] = native[color + 1]
                    pixel[2] = native[color + 2]
                } else {
                    val pixelBase = index * 4
                    // The CPU path passes image-space coordinates: the column, and the strip's
                    // start row plus the row within the strip.
                    grade.gradeAt(strip[pixelBase], strip[pixelBase + 1], strip[pixelBase + 2], pixel,
                        index % source.width, y + index / source.width, source.width, source.height)
                }
                // Graded channels are scaled from the 0..1 range and rounded, then any result
                // outside 0..255 is clamped.
                val r = (pixel[0] * 255f + .5f).toInt().coerceIn(0, 255)
                val g = (pixel[1] * 255f + .5f).toInt().coerceIn(0, 255)
                val b = (pixel[2] * 255f + .5f).toInt().coerceIn(0, 255)
                argb[index] = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
            }
            consume(y, count, argb); y += count
        }
    }
}
