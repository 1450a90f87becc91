/*
 * Encodes a graded 16-bit RGBA source to JPEG with the native encoder, optionally adding an EXIF
 * block. Pixels are converted strip by strip into 8-bit RGBA bytes and written to an ephemeral
 * cache file. The encoder then reads that file by descriptor and writes through a wrapper stream,
 * which checks the leading SOI marker and puts an APP1 segment right after it. The caller's check
 * callback runs between strips and on every encoder write, so throwing from it stops the export.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.os.ParcelFileDescriptor
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.NativeJpegEncoder
import com.seldetix.android.engine.Rgba16Source
import java.io.BufferedOutputStream
import java.io.OutputStream

internal object JpegRowWriter {
    val available: Boolean get() = NativeJpegEncoder.available

    fun write(
        context: Context,
        source: Rgba16Source,
        grade: Grade,
        quality: Int,
        output: OutputStream,
        check: () -> Unit,
        metadata: ExportMetadata = ExportMetadata.EMPTY,
    ) {
        require(available)
        // The cache must hold the whole staged image at 4 bytes per pixel plus 64 MiB of headroom.
        // For example, a 4000×3000 image needs 48,000,000 + 67,108,864 bytes free.
        check(context.cacheDir.usableSpace > source.width.toLong() * source.height * 4 + JPEG_CACHE_HEADROOM) {
            "Insufficient system JPEG staging space"
        }
        val pixels = EphemeralExportFile.create(context)
        pixels.use { ephemeral ->
            // Stage the graded pixels as raw RGBA bytes for the native encoder.
            ParcelFileDescriptor.AutoCloseOutputStream(ephemeral.writer).use { stream ->
                val bytes = ByteArray(source.width * minOf(32, source.height) * 4)
                // Alpha is always written as 0xFF. For a shorter final strip, only the first width
                // × rows × 4 bytes of the reused buffer are written out.
                Rgba16Strips(source, grade).forEach(check) { _, rows, argb ->
                    for (index in 0 until source.width * rows) {
                        val value = argb[index]; val byte = index * 4
                        bytes[byte] = (value ushr 16).toByte()
                        bytes[byte + 1] = (value ushr 8).toByte()
                        bytes[byte + 2] = value.toByte(); bytes[byte + 3] = -1
                    }
                    stream.write(bytes, 0, source.width * rows * 4)
                }
            }
            val buffered = BufferedOutputStream(output, 65_536)
            val exif = metadata.takeUnless { it.attributes.isEmpty() }
                ?.let { byteArrayOf(0x45, 0x78, 0x69, 0x66, 0, 0) + it.tiffDirectory(source.width, source.height) }
            // The APP1 length field is 16 bits and counts its own two bytes, so the payload can be
            // at most 65,533 bytes.
            require(exif == null || exif.size + 2 <= 65_535) { "JPEG metadata exceeds APP1 limit" }
            // Passes the encoder output through, inserting an APP1 segment right after the SOI marker.
            val destination = object : OutputStream() {
                // Counts how many SOI bytes have passed. It keeps its value across calls, so the
                // marker is still handled if it arrives split over two writes.
                private var prefix = 0
                override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
                override fun write(bytes: ByteArray, offset: Int, length: Int) {
                    check()
                    var start = offset
                    var remaining = length
                    while (prefix < 2 && remaining > 0) {
                        val expected = if (prefix == 0) 0xFF else 0xD8
                        check(bytes[start].toInt() and 0xFF == expected) { "Invalid JPEG SOI" }
                        buffered.write(expected); prefix++; start++; remaining--
                        if (prefix == 2 && exif != null) {
                            buffered.write(0xFF); buffered.write(0xE1)
                            buffered.write((exif.size + 2) ushr 8); buffered.write((exif.size + 2) and 0xFF)
                            buffered.write(exif)
                        }
                    }
                    if (remaining > 0) buffered.write(bytes, start, remaining)
                }
            }
            check()
            // The staging stream was closed when its use block ended, so the encoder reads a
            // complete file. Any quality outside 1..100 is clamped into that range.
            NativeJpegEncoder.encode(ephemeral.reader.fd, source.width, source.height, quality.coerceIn(1, 100), destination)
            check(); buffered.flush()
        }
    }

    private const val JPEG_CACHE_HEADROOM = 64L * 1024L * 1024L
}
