package com.seldetix.android.engine

/**
 * The committed result of one conversion: 16-bit RGBA pixels plus render
 * timing and reuse telemetry.
 */
class SpkResult(
    /** RGBA16 values, four per pixel, interleaved, full precision. */
    val rgba16: ShortArray,
    val width: Int,
    val height: Int,
    val rowStridePx: Int,
    val elapsedMs: Double,
    val reprint: Boolean,
    val negativeWasCached: Boolean,
    val progressId: String
) {
    /** One 16-bit channel value, 0..65535 (r=0,g=1,b=2,a=3). */
    fun channelAt(index: Int): Int = rgba16[index].toInt() and 0xffff

    /** [rgba16] without row padding: width * height pixels, each row right after the last. */
    val packedRgba16: ShortArray
        get() = if (rowStridePx == width) rgba16 else ShortArray(width * height * 4).also { packed ->
            for (row in 0 until height) rgba16.copyInto(packed, row * width * 4, row * rowStridePx * 4, (row * rowStridePx + width) * 4)
        }

    /**
     * Opaque ARGB_8888 ints for preview display, built from the top 8 bits
     * of each colour channel.
     */
    fun toArgb(): IntArray {
        // Each source row starts rowStridePx pixels after the previous one, four shorts per pixel.
        val out = IntArray(width * height)
        for (i in out.indices) {
            val base = ((i / width) * rowStridePx + i % width) * 4
            // Dropping the low byte maps 0..65535 to 0..255, e.g. 0xABCD becomes 0xAB.
            val r = channelAt(base) shr 8
            val g = channelAt(base + 1) shr 8
            val b = channelAt(base + 2) shr 8
            // Alpha is forced to 0xFF; the source alpha channel is never read.
            out[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return out
    }
}
