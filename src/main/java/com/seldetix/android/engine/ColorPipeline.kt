/*
 * Converts pixel data between color encodings and applies a Grade to 16-bit RGBA frames, producing
 * 8-bit ARGB pixels and per-channel 256-bin histograms. Each grading entry point reads four shorts
 * per pixel and uses the first three. A "Display P3" source gets a ColorSpace connector to sRGB,
 * applied after grading; any other string gets none. applyGradeToBitmap hands the no-connector
 * case to DisplayStripRenderer and otherwise works in row strips itself, while applyGrade and
 * applyGradeAndHistogram fill one whole-frame array. Every 8-bit channel is rounded by adding 0.5
 * and clamped to 0..255.
 */
package com.seldetix.android.engine

import android.graphics.Bitmap
import android.graphics.ColorSpace
import kotlin.math.max
import kotlin.math.pow

object ColorPipeline {
    /**
     * Holds srgbToLinear for every byte code, so bitmapToLinearSrgb does one array read per
     * channel instead of a pow call.
     */
    private val srgb8ToLinear = FloatArray(256) { code -> srgbToLinear(code) }

    /**
     * Row-major 3x3 matrix, flattened to nine floats, that maps linear ProPhoto-encoded values to
     * linear sRGB in one step; it is built once, on first use by proPhotoLinearToSrgbArgb.
     */
    private val proPhotoToLinearSrgb by lazy {
        val linearProPhotoToXyz = arrayOf(
            floatArrayOf(0.7976749f, 0.1351917f, 0.0313534f),
            floatArrayOf(0.2880402f, 0.7118741f, 0.0000857f),
            floatArrayOf(0.0f, 0.0f, 0.8252100f),
        )
        val bradfordD50ToD65 = arrayOf(
            floatArrayOf(0.9555766f, -0.0230393f, 0.0631636f),
            floatArrayOf(-0.0282895f, 1.0099416f, 0.0210077f),
            floatArrayOf(0.0122982f, -0.0204830f, 1.3299098f),
        )
        val xyzToLinearSrgb = arrayOf(
            floatArrayOf(3.2404542f, -1.5371385f, -0.4985314f),
            floatArrayOf(-0.9692660f, 1.8760108f, 0.0415560f),
            floatArrayOf(0.0556434f, -0.2040259f, 1.0572252f),
        )
        // The product is xyzToLinearSrgb × bradfordD50ToD65 × linearProPhotoToXyz, so a column
        // vector passes through linearProPhotoToXyz first; swapping the order changes the result.
        val resultMatrix = multiply(
            multiply(xyzToLinearSrgb, bradfordD50ToD65), linearProPhotoToXyz)
        // Index it maps to row it / 3 and column it % 3; for example, index 5 is row 1, column 2.
        FloatArray(9) { resultMatrix[it / 3][it % 3] }
    }

    /**
     * Decodes one 8-bit sRGB code to linear light with the standard piecewise sRGB curve. Only the
     * low byte of c is used, so 0 gives 0f and 255 gives 1f. Codes up to 10 (10/255 ≈ 0.0392) take
     * the linear segment.
     */
    fun srgbToLinear(c: Int): Float {
        val v = (c and 0xff) / 255f
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    }

    /**
     * Returns three floats per pixel in row order (R, G, B) and drops alpha, so the array holds
     * width × height × 3 values.
     */
    fun bitmapToLinearSrgb(bmp: Bitmap): FloatArray {
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = FloatArray(w * h * 3)
        for (i in pixels.indices) {
            val c = pixels[i]
            out[i * 3] = srgb8ToLinear[(c shr 16) and 0xff]
            out[i * 3 + 1] = srgb8ToLinear[(c shr 8) and 0xff]
            out[i * 3 + 2] = srgb8ToLinear[c and 0xff]
        }
        return out
    }

    /**
     * Returns only the ARGB pixels; no histogram is counted.
     */
    fun applyGrade(
        rgba16: ShortArray,
        width: Int,
        height: Int,
        grade: Grade,
        sourceColorSpace: String = "sRGB",
    ): IntArray =
        applyGradeImpl(rgba16, width, height, grade, sourceColorSpace, collectHistogram = false).argb

    /**
     * Runs the same pass as applyGrade but also counts how many pixels land on each 8-bit value
     * per channel.
     */
    fun applyGradeAndHistogram(
        rgba16: ShortArray,
        width: Int,
        height: Int,
        grade: Grade,
        sourceColorSpace: String = "sRGB",
    ): GradedFrame =
        applyGradeImpl(rgba16, width, height, grade, sourceColorSpace, collectHistogram = true)

    /**
     * Grades into a new ARGB_8888 bitmap and returns it with the histogram of the written values.
     * checkCancelled runs before each strip. Any throwable, including one from checkCancelled,
     * recycles the bitmap before it is rethrown, so the caller never receives a partly filled
     * bitmap.
     */
    fun applyGradeToBitmap(
        rgba16: ShortArray,
        width: Int,
        height: Int,
        grade: Grade,
        sourceColorSpace: String = "sRGB",
        checkCancelled: () -> Unit = {},
    ): Pair<Bitmap, Histogram> {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val connector = if (sourceColorSpace == "Display P3") {
                ColorSpace.connect(
                    ColorSpace.get(ColorSpace.Named.DISPLAY_P3),
                    ColorSpace.get(ColorSpace.Named.SRGB),
                )
            } else {
                null
            }
            // Without a P3 connector, DisplayStripRenderer does the whole render into the same
            // bitmap, including the cancellation checks and the histogram.
            if (connector == null) return out to DisplayStripRenderer.render(
                rgba16, width, height, grade, out, checkCancelled)

            // A strip is at most 32 rows, at most the image height and at least one row, and is
            // kept small enough that width × rows stays near 1,048,576. For example, width 4000
            // gives min(32, height, 262), which is 32 rows for a tall image.
            val rows = minOf(32, height, max((1_048_576 / width), 1))
            val strip = IntArray(width * rows)
            val r = IntArray(256)
            val g = IntArray(256)
            val b = IntArray(256)
            val mutableTone = FloatArray(3)
            // When the grade works natively, it fills a whole strip of RGB triples at once;
            // otherwise gradeAt is called per pixel.
            val nativeRgb = if (grade.usesNativeGrade) FloatArray(width * rows * 3) else null
            var row = 0
            while (row < height) {
                checkCancelled()
                // The last strip may be shorter; for example, height 100 with 32-row strips ends
                // with a 4-row strip.
                val rowCount = minOf(rows, height - row)
                if (nativeRgb != null) {
                    grade.nativeRows(rgba16, row * width * 4, width, height, row, rowCount, nativeRgb)
                }
                repeat(width * rowCount) { offset ->
                    val source = (row * width + offset) * 4
                    if (nativeRgb != null) {
                        val nativeOffset = offset * 3
                        mutableTone[0] = nativeRgb[nativeOffset]
                        mutableTone[1] = nativeRgb[nativeOffset + 1]
                        mutableTone[2] = nativeRgb[nativeOffset + 2]
                    } else {
                        // gradeAt gets the pixel's x and y in the full frame, recovered from its
                        // offset within the strip, and the graded RGB is read back from
                        // mutableTone.
                        grade.gradeAt(rgba16[source], rgba16[source + 1], rgba16[source + 2],
                            mutableTone, offset % width, row + offset / width, width, height)
                    }
                    // The graded values are treated as Display P3 and converted to sRGB in place
                    // before they are quantized.
                    connector.transform(mutableTone)
                    val red = (mutableTone[0] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    val green = (mutableTone[1] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    val blue = (mutableTone[2] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    strip[offset] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
                    r[red]++; g[green]++; b[blue]++
                }
                // The strip buffer is reused, so its rows must be copied into the bitmap before
                // the next strip overwrites them.
                out.setPixels(strip, 0, width, 0, row, width, rowCount)
                row += rowCount
            }
            return out to Histogram(r, g, b)
        } catch (failure: Throwable) {
            out.recycle()
            throw failure
        }
    }

    private fun applyGradeImpl(
        rgba16: ShortArray,
        width: Int,
        height: Int,
        grade: Grade,
        sourceColorSpace: String,
        collectHistogram: Boolean,
    ): GradedFrame {
        // Fills one whole-frame ARGB array in a single loop over pixels; unlike
        // applyGradeToBitmap, this path has no native grading and no cancellation check.
        val argb = IntArray(width * height)
        val r = if (collectHistogram) IntArray(256) else null
        val g = if (collectHistogram) IntArray(256) else null
        val b = if (collectHistogram) IntArray(256) else null
        val mutableTone = FloatArray(3)
        val connector = if (sourceColorSpace == "Display P3") {
            ColorSpace.connect(
                ColorSpace.get(ColorSpace.Named.DISPLAY_P3),
                ColorSpace.get(ColorSpace.Named.SRGB),
            )
        } else {
            null
        }

        for (i in argb.indices) {
            val o = i * 4
            grade.gradeAt(
                rgba16[o],
                rgba16[o + 1],
                rgba16[o + 2],
                mutableTone,
                i % width,
                i / width,
                width,
                height,
            )
            connector?.transform(mutableTone)
            val red = (mutableTone[0] * 255f + 0.5f).toInt().coerceIn(0, 255)
            val green = (mutableTone[1] * 255f + 0.5f).toInt().coerceIn(0, 255)
            val blue = (mutableTone[2] * 255f + 0.5f).toInt().coerceIn(0, 255)
            argb[i] = (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
            if (r != null) {
                // g and b are non-null whenever r is, because all three are created under the same
                // flag.
                r[red]++; g!![green]++; b!![blue]++
            }
        }
        // Without histogram collection, a Histogram of three empty arrays is returned in place of
        // counts.
        return GradedFrame(argb, if (collectHistogram) Histogram(r!!, g!!, b!!) else Histogram(IntArray(0), IntArray(0), IntArray(0)))
    }

    /** Histogram of the 16-bit source, bucketed by the high byte of each channel. */
    fun computeHistogram(rgba16: ShortArray, width: Int, height: Int): Histogram {
        val r = IntArray(256); val g = IntArray(256); val b = IntArray(256)
        for (i in 0 until width * height) {
            val o = i * 4
            // The mask undoes the short's sign extension so 0..65535 maps to bins 0..255; for
            // example, 0xFF80 (read as -128) lands in bin 255.
            r[(rgba16[o].toInt() and 0xffff) shr 8]++
            g[(rgba16[o + 1].toInt() and 0xffff) shr 8]++
            b[(rgba16[o + 2].toInt() and 0xffff) shr 8]++
        }
        return Histogram(r, g, b)
    }

    /** Histogram of an 8-bit ARGB bitmap. */
    fun computeHistogram(bitmap: Bitmap): Histogram {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val r = IntArray(256); val g = IntArray(256); val b = IntArray(256)
        for (p in pixels) {
            r[(p ushr 16) and 0xff]++; g[(p ushr 8) and 0xff]++; b[p and 0xff]++
        }
        return Histogram(r, g, b)
    }

    /**
     * Computes the 3x3 product a × b; each entry of o starts at zero and accumulates its three
     * terms.
     */
    private fun multiply(a: Array<FloatArray>, b: Array<FloatArray>): Array<FloatArray> {
        val o = Array(3) { FloatArray(3) }
        for (i in 0..2) for (j in 0..2) for (k in 0..2) o[i][j] += a[i][k] * b[k][j]
        return o
    }

    /**
     * Expects three linear floats per pixel. Each pixel is multiplied by the matrix, clamped to
     * 0..1 in linear light, then encoded to 8-bit sRGB with opaque alpha.
     */
    fun proPhotoLinearToSrgbArgb(
        linear: FloatArray,
        width: Int,
        height: Int,
    ): IntArray = IntArray(width * height).also { argb ->
        repeat(argb.size) { pixel ->
            val source = pixel * 3
            val red = linear[source]
            val green = linear[source + 1]
            val blue = linear[source + 2]
            val linearRed =
                (proPhotoToLinearSrgb[0] * red + proPhotoToLinearSrgb[1] * green +
                    proPhotoToLinearSrgb[2] * blue).coerceIn(0f, 1f)
            val linearGreen =
                (proPhotoToLinearSrgb[3] * red + proPhotoToLinearSrgb[4] * green +
                    proPhotoToLinearSrgb[5] * blue).coerceIn(0f, 1f)
            val linearBlue =
                (proPhotoToLinearSrgb[6] * red + proPhotoToLinearSrgb[7] * green +
                    proPhotoToLinearSrgb[8] * blue).coerceIn(0f, 1f)
            argb[pixel] = (0xff shl 24) or (encodeSrgb(linearRed) shl 16) or
                (encodeSrgb(linearGreen) shl 8) or encodeSrgb(linearBlue)
        }
    }

    /**
     * Inverts srgbToLinear: values up to 0.0031308 use the linear segment, and the rest use the
     * 1/2.4 power curve. For example, 1f gives 1.055 - 0.055 = 1, which encodes to 255.
     */
    private fun encodeSrgb(v: Float): Int {
        val out = if (v <= 0.0031308f) v * 12.92f else 1.055f * v.toDouble().pow(1.0 / 2.4).toFloat() - 0.055f
        return (out.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
    }
}
