/*
 * Writes a graded source as an 8-bit RGB PNG with no alpha: signature, IHDR, sRGB, an optional
 * eXIf chunk, compressed image data, then IEND. Scanlines are Sub-filtered and deflated at level
 * 6. An in-memory sink collects the compressed bytes and emits each full 64 KiB buffer, and the
 * final partial one, as a single IDAT chunk. The check callback runs per strip, per row and before
 * each IDAT, so throwing from it stops writing partway through. The caller's output is not closed
 * here.
 */
package com.seldetix.android.data.export

import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Rgba16Source
import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

internal object PngRowWriter {
    fun write(source: Rgba16Source, grade: Grade, output: OutputStream, check: () -> Unit, metadata: ExportMetadata = ExportMetadata.EMPTY) {
        val stream = DataOutputStream(output)
        stream.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        // The IHDR fields are bit depth 8 and color type 2 (truecolor), followed by default
        // compression, default filtering and no interlace.
        chunk(stream, "IHDR", ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN)
            .putInt(source.width).putInt(source.height).put(8).put(2).put(0).put(0).put(0).array())
        chunk(stream, "sRGB", byteArrayOf(0))
        if (!metadata.attributes.isEmpty()) chunk(stream, "eXIf", metadata.tiffDirectory(source.width, source.height))
        // Buffers compressed data and emits it as IDAT chunks.
        val packets = object : OutputStream() {
            private val bytes = ByteArray(65_536); private var size = 0
            override fun write(value: Int) { if (size == bytes.size) flush(); bytes[size++] = value.toByte() }
            override fun write(value: ByteArray, offset: Int, length: Int) {
                var start = offset; var remaining = length
                while (remaining > 0) {
                    if (size == bytes.size) flush()
                    val copied = minOf(remaining, bytes.size - size)
                    value.copyInto(bytes, size, start, start + copied); size += copied
                    start += copied; remaining -= copied
                }
            }
            override fun flush() { if (size > 0) { check(); chunk(stream, "IDAT", bytes, size); size = 0 } }
        }
        val deflater = Deflater(6)
        try {
            DeflaterOutputStream(packets, deflater, 65_536).also { deflate ->
                // Each scanline uses filter type 1 (Sub): bytes are deltas from the pixel to the left.
                val line = ByteArray(1 + source.width * 3).apply { this[0] = 1 }
                var previousR = 0; var previousG = 0; var previousB = 0
                Rgba16Strips(source, grade).forEach(check) { _, rows, argb ->
                    repeat(rows) { row ->
                        check(); previousR = 0; previousG = 0; previousB = 0
                        repeat(source.width) { x ->
                            val color = argb[x + row * source.width]
                            val red = color ushr 16 and 0xFF; val green = color ushr 8 and 0xFF; val blue = color and 0xFF
                            // Deltas wrap modulo 256. For example, red 200 followed by 50 stores
                            // -150, which becomes byte 106, and a decoder recovers (200 + 106) mod
                            // 256 = 50.
                            line[1 + x * 3] = (red - previousR).toByte()
                            line[2 + x * 3] = (green - previousG).toByte()
                            line[3 + x * 3] = (blue - previousB).toByte()
                            previousR = red; previousG = green; previousB = blue
                        }
                        deflate.write(line)
                    }
                }
                // finish pushes the remaining compressed bytes into packets. The explicit flush
                // then writes the last partial IDAT before IEND.
                deflate.finish(); packets.flush(); check()
            }
        } finally { deflater.end() }
        chunk(stream, "IEND", byteArrayOf())
    }

    private fun chunk(out: DataOutputStream, type: String, bytes: ByteArray, length: Int = bytes.size) {
        val name = type.toByteArray(Charsets.US_ASCII)
        // The CRC covers the chunk type and data but not the length. DataOutputStream writes both
        // the length and the CRC big-endian.
        val crc = CRC32().apply { update(name); update(bytes, 0, length) }
        out.writeInt(length); out.write(name); out.write(bytes, 0, length); out.writeInt(crc.value.toInt())
    }
}
