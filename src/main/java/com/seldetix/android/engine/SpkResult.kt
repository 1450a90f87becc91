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

    /**
     * Opaque ARGB_8888 ints for preview display, built from the top 8 bits
     * of each colour channel.
     */
    fun toArgb(): IntArray {
        // Indexing at i * 4 reads width * height pixels packed four shorts apart.
        val out = IntArray(width * height)
        for (i in out.indices) {
            // Dropping the low byte maps 0..65535 to 0..255, e.g. 0xABCD becomes 0xAB.
            val r = channelAt(i * 4) shr 8
            val g = channelAt(i * 4 + 1) shr 8
            val b = channelAt(i * 4 + 2) shr 8
            // Alpha is forced to 0xFF; the source alpha channel is never read.
            out[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return out
    }
}
