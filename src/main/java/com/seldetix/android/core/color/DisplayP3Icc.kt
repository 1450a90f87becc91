/*
 * Builds the bytes of an ICC v2 monitor profile for Display P3. Primaries are derived from
 * chromaticities, scaled so that they sum to the white point, and then Bradford-adapted to D50.
 * Each tag is serialized into its own big-endian array. generate() then lays out the 128-byte
 * header, the tag table and the tag data at 4-aligned offsets in one buffer. Nothing is cached, so
 * each call rebuilds the array.
 */
package com.seldetix.android.core.color

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.math.roundToInt

internal object DisplayP3Icc {
    /** Builds a v2.1 Display P3 monitor profile with D50-adapted primaries and a sampled sRGB transfer curve. */
    fun generate(): ByteArray {
        val chromaticity = arrayOf(doubleArrayOf(0.680, 0.320), doubleArrayOf(0.265, 0.690), doubleArrayOf(0.150, 0.060))
        val red = xyz(chromaticity[0])
        val green = xyz(chromaticity[1])
        val blue = xyz(chromaticity[2])
        val white = xyz(doubleArrayOf(0.3127, 0.3290))
        // Finds the per-primary factors that make the red, green and blue XYZ values sum to the
        // white point's XYZ.
        val directScale = solve3x3(red, green, blue, white)
        val d50 = doubleArrayOf(0.9642, 1.0, 0.8249)
        val bradford = arrayOf(doubleArrayOf(0.8951, 0.2664, -0.1614), doubleArrayOf(-0.7502, 1.7135, 0.0367), doubleArrayOf(0.0389, -0.0685, 1.0296))
        val inverseBradford = arrayOf(doubleArrayOf(0.9869929, -0.1470543, 0.1599627), doubleArrayOf(0.4323053, 0.5183603, 0.0492912), doubleArrayOf(-0.0085287, 0.0400428, 0.9684867))
        val sourceCone = mul(bradford, white)
        val destinationCone = mul(bradford, d50)
        fun adapted(primary: DoubleArray, scale: Double) =
                adapt(bradford, inverseBradford, destinationCone, sourceCone, primary.map { it * scale }.toDoubleArray())
        val redD50 = adapted(red, directScale[0])
        val greenD50 = adapted(green, directScale[1])
        val blueD50 = adapted(blue, directScale[2])
        val description = descTag("Display P3")
        val copyright = textTag("Theia Display P3")
        val whitePoint = xyzTag(d50)
        val redXyz = xyzTag(redD50)
        val greenXyz = xyzTag(greenD50)
        val blueXyz = xyzTag(blueD50)
        // The same curve array serves all three channels, yet it is written three times, at three
        // separate offsets.
        val trc = curveTag(doubleArrayOf(2.4, 0.9478672985781991, 0.05213270142180095, 0.07739938080495357, 0.04045, 0.0, 0.0))
        val tags = listOf(
                "desc" to description, "cprt" to copyright, "wtpt" to whitePoint,
                "rXYZ" to redXyz, "gXYZ" to greenXyz, "bXYZ" to blueXyz,
                "rTRC" to trc, "gTRC" to trc, "bTRC" to trc
        )
        // The header is 128 bytes, then a 4-byte tag count, then 12 bytes per table entry, so with
        // 9 tags the tag data starts at 240.
        var offset = 132 + tags.size * 12
        // Each step returns the current offset and then advances it past the tag, padded to 4.
        // Afterwards offset holds the total size; for example, desc at 240 with 104 bytes puts
        // cprt at 344.
        val offsets = IntArray(tags.size) { index ->
            offset.also { offset = (it + tags[index].second.size).alignedTo4() }
        }
        return ByteBuffer.allocate(offset).order(ByteOrder.BIG_ENDIAN).run {
            putInt(offset); putInt(0); putInt(0x02100000); putInt(sig("mntr")); putInt(sig("RGB "))
            putInt(sig("XYZ ")); listOf(2026, 10, 30, 0, 0, 0).forEach { putShort(it.toShort()) }
            putInt(sig("acsp")); putInt(0); putInt(0); putInt(0); putInt(0); put(ByteArray(8)); putInt(0)
            // Writes the D50 illuminant in s15Fixed16, a zero creator field and 44 zero bytes,
            // which together close the 128-byte header.
            d50.forEach { putInt(s15(it)) }; putInt(0); put(ByteArray(44))
            putInt(tags.size)
            tags.forEachIndexed { index, (signature, data) ->
                putInt(sig(signature)); putInt(offsets[index]); putInt(data.size)
            }
            tags.forEachIndexed { index, (_, data) -> position(offsets[index]); put(data) }
            array()
        }
    }

    /**
     * Converts chromaticity to XYZ with Y = 1, using X = x / y and Z = (1 - x - y) / y; the white
     * point gives about (0.9505, 1, 1.0891).
     */
    private fun xyz(primary: DoubleArray) = doubleArrayOf(
            primary[0] / primary[1], 1.0, (1.0 - primary[0] - primary[1]) / primary[1]
    )

    private fun mul(matrix: Array<DoubleArray>, vector: DoubleArray) =
            DoubleArray(3) { row -> (0..2).sumOf { matrix[row][it] * vector[it] } }

    private fun adapt(
            forward: Array<DoubleArray>,
            inverse: Array<DoubleArray>,
            destination: DoubleArray,
            source: DoubleArray,
            xyz: DoubleArray
    ): DoubleArray {
        val cone = mul(forward, xyz)
        // Applies von Kries scaling: each cone response is multiplied by destination/source before
        // mapping back to XYZ.
        return mul(inverse, DoubleArray(3) { cone[it] * destination[it] / source[it] })
    }

    /**
     * Packs ASCII characters with the first in the high byte, so "XYZ " becomes 0x58595A20.
     */
    private fun sig(value: String): Int = value.fold(0) { result, char -> (result shl 8) or char.code }
    /**
     * Encodes a value as s15Fixed16; for example, 0.9642 becomes 63190.
     */
    private fun s15(value: Double): Int = (value * 65536.0).roundToInt()
    private fun Int.alignedTo4() = (this + 3) and 3.inv()

    private fun descTag(value: String): ByteArray {
        val text = value.toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
        // The buffer is zero-filled, so every byte after the text stays zero; the 11-byte "Display
        // P3" plus its terminator gives (11 + 93) and ~3 = 104 bytes.
        return ByteBuffer.allocate((text.size + 93) and 3.inv()).order(ByteOrder.BIG_ENDIAN).apply {
            putInt(sig("desc")); putInt(0); putInt(text.size); put(text)
        }.array()
    }

    private fun textTag(value: String): ByteArray {
        val text = value.toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
        return ByteBuffer.allocate(text.size + 8).order(ByteOrder.BIG_ENDIAN).apply {
            putInt(sig("text")); putInt(0); put(text)
        }.array()
    }

    private fun xyzTag(values: DoubleArray) = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN).apply {
        putInt(sig("XYZ ")); putInt(0); values.forEach { putInt(s15(it)) }
    }.array()

    private fun curveTag(parameters: DoubleArray) = ByteBuffer.allocate(12 + 4096 * 2).order(ByteOrder.BIG_ENDIAN).apply {
        putInt(sig("curv")); putInt(0); putInt(4096)
        repeat(4096) { index ->
            val x = index / 4095.0
            // Below the threshold in entry 4 the curve is linear with slope entry 3; above it, the
            // value is (entry 1 * x + entry 2) raised to entry 0, and x = 1 gives exactly 1.
            val y = if (x < parameters[4]) parameters[3] * x
            else (parameters[1] * x + parameters[2]).pow(parameters[0])
            // toShort wraps values above 32767 to negatives, but the same 16 bits are written and
            // read back as unsigned, so 1.0 is stored as 65535.
            putShort((y * 65535.0).roundToInt().toShort())
        }
    }.array()

    private fun solve3x3(red: DoubleArray, green: DoubleArray, blue: DoubleArray, white: DoubleArray): DoubleArray {
        val m = arrayOf(
                doubleArrayOf(red[0], green[0], blue[0]),
                doubleArrayOf(red[1], green[1], blue[1]),
                doubleArrayOf(red[2], green[2], blue[2])
        )
        fun det(a: Array<DoubleArray>) =
                a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) -
                        a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0]) +
                        a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0])
        val main = det(m)
        // Cramer's rule: replace each column with the white point in turn.
        return (0..2).map { column ->
            val copy = Array(3) { m[it].copyOf() }
            repeat(3) { copy[it][column] = white[it] }
            // Collinear primaries would give a zero determinant and make the factors infinite or
            // NaN.
            det(copy) / main
        }.toDoubleArray()
    }
}
