package com.seldetix.android.data.export

import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Rgba16Source
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes a minimal, uncompressed 16-bit TIFF from an interleaved
 * RGBA_16 buffer: little-endian, chunky planar config, 48-bit RGB,
 * one strip. An optional [grade] is applied to the pixels, export
 * [ExportMetadata] fields are embedded, and a supplied [icc] profile
 * is tagged.
 */
object TiffWriter {
    /** Convenience path: grade an in-memory RGBA_16 buffer. */
    fun writeRgba16(
        rgba16: ShortArray,
        width: Int,
        height: Int,
        grade: Grade?,
        icc: ByteArray?,
        out: OutputStream,
        checkCancelled: () -> Unit = {},
        metadata: ExportMetadata = ExportMetadata.EMPTY,
    ) = writeRows(width, height, grade, icc, out, checkCancelled, metadata) { y0, rows, buf ->
        rgba16.copyInto(buf, 0, y0 * width * 4, (y0 + rows) * width * 4)
    }

    /**
     * Streaming path: [result] supplies rows on demand, so the image is
     * never copied into one full-size `ShortArray`. [metadata] adds extra
     * TIFF fields.
     */
    fun writeNative(
        result: Rgba16Source,
        grade: Grade?,
        icc: ByteArray?,
        out: OutputStream,
        checkCancelled: () -> Unit = {},
        metadata: ExportMetadata = ExportMetadata.EMPTY,
    ) = writeRows(result.width, result.height, grade, icc, out, checkCancelled, metadata, result::readRows)

    // [read] copies `rows` full-width rows starting at `y0` into a reused
    // ShortArray. The header goes to [out] first, then the pixel data in
    // bands of up to 32 rows, so memory stays bounded by the band size.
    private fun writeRows(
        width: Int,
        height: Int,
        grade: Grade?,
        icc: ByteArray?,
        out: OutputStream,
        checkCancelled: () -> Unit,
        metadata: ExportMetadata,
        read: (y0: Int, rows: Int, dst: ShortArray) -> Unit,
    ) {
        // Three 16-bit samples per pixel make 6 bytes, e.g. 4000 × 3000 gives 72,000,000.
        val bytesPerStrip = width * height * 6
        val metadataRoot = metadata.rootFields()
        val metadataExif = metadata.exifFields()
        val metadataGps = metadata.gpsFields()
        // 13 fixed tags, plus one for ICC and one pointer entry each for the Exif and GPS
        // directories.
        val entryCount = 13 + (if (icc != null) 1 else 0) + metadataRoot.size +
            (if (metadataExif.isEmpty()) 0 else 1) + (if (metadataGps.isEmpty()) 0 else 1)
        val ifdStart = 8
        // Entry count, 12 bytes per entry, then the 4-byte next-IFD offset.
        val ifdSize = 2 + 12 * entryCount + 4
        // Byte layout: BitsPerSample (3 × SHORT = 6 B) follows the IFD,
        // then the two RATIONALs, then the ICC (when present), then the
        // metadata values and directories, then the pixel strip.
        val bpsOffset = ifdStart + ifdSize
        val xResOffset = bpsOffset + 6
        val yResOffset = xResOffset + 8
        val iccOffset = yResOffset + 8
        val extraStart = iccOffset + (icc?.size ?: 0)

        val tail = ByteArrayOutputStream()
        // Values over 4 bytes are appended to tail and replaced by their file offset; shorter ones
        // travel inline in the entry.
        val extraFields = metadataRoot.mapTo(mutableListOf()) { field ->
            intArrayOf(field.id, field.type, field.count, fieldValue(extraStart, tail, field))
        }
        if (metadataExif.isNotEmpty()) {
            extraFields += intArrayOf(
                34665, // ExifIFD
                4, // LONG
                1,
                directory(extraStart, tail, metadataExif),
            )
        }
        if (metadataGps.isNotEmpty()) {
            extraFields += intArrayOf(
                34853, // GPSInfo IFD
                4, // LONG
                1,
                directory(extraStart, tail, metadataGps),
            )
        }
        if ((extraStart + tail.size()) % 2 != 0) {
            // Keeps the pixel strip on a word boundary.
            tail.write(0)
        }
        val pixelOffset = extraStart + tail.size()
        val strip = intArrayOf(273, 4, 1, pixelOffset)
        // Sized to end exactly at iccOffset, so the puts below must follow the offset order
        // computed above.
        val buf = ByteBuffer.allocate(iccOffset).order(ByteOrder.LITTLE_ENDIAN)
        // "II" marks little-endian, 42 is the TIFF magic and 8 points at the first IFD.
        buf.put('I'.code.toByte()).put('I'.code.toByte())
        buf.putShort(42)
        buf.putInt(8)
        buf.putShort(entryCount.toShort())
        val baseFields = mutableListOf(
            intArrayOf(256, 4, 1, width),
            intArrayOf(257, 4, 1, height),
            intArrayOf(258, 3, 3, bpsOffset),
            intArrayOf(259, 3, 1, 1), // uncompressed
            intArrayOf(262, 3, 1, 2), // RGB
            strip,
            intArrayOf(277, 3, 1, 3), // SamplesPerPixel
            intArrayOf(278, 4, 1, height), // RowsPerStrip
            intArrayOf(279, 4, 1, bytesPerStrip), // StripByteCounts
            intArrayOf(282, 5, 1, xResOffset), // XResolution
            intArrayOf(283, 5, 1, yResOffset), // YResolution
            intArrayOf(284, 3, 1, 1), // PlanarConfiguration (chunky)
            intArrayOf(296, 3, 1, 2), // ResolutionUnit = inch
        )
        if (icc != null) baseFields.add(intArrayOf(34675, 7, icc.size, iccOffset))
        baseFields.addAll(extraFields)
        // TIFF requires IFD entries in ascending tag order.
        for (f in baseFields.sortedBy { it[0] }) entry(buf, f[0], f[1], f[2], f[3])
        buf.putInt(0) // no next IFD
        buf.putShort(16).putShort(16).putShort(16)
        buf.putInt(72).putInt(1) // XResolution 72/1
        buf.putInt(72).putInt(1) // YResolution 72/1
        // Write order must match the offsets: header, ICC, tail, then pixels at pixelOffset.
        out.write(buf.array(), 0, iccOffset)
        if (icc != null) out.write(icc)
        out.write(tail.toByteArray())

        // An identity grade takes the plain copy path.
        val active = grade?.takeIf { !it.isIdentity }
        if (active == null) {
            val band = Math.min(32, height)
            val src = ShortArray(width * band * 4)
            val line = ByteArray(width * band * 6)
            var y = 0
            while (y < height) {
                checkCancelled()
                val rows = Math.min(band, height - y)
                read(y, rows, src)
                val n = width * rows
                var bi = 0
                for (p in 0 until n) {
                    val o = p * 4
                    for (c in 0..2) {
                        // Each sample is written low byte first; the alpha sample is dropped.
                        val v = src[o + c]
                        line[bi++] = v.toByte()
                        line[bi++] = (v.toInt() ushr 8).toByte()
                    }
                }
                out.write(line, 0, bi)
                y += rows
            }
            checkCancelled()
            return
        }

        // Flushed whenever less than one 6-byte pixel fits; 65536 is not a multiple of 6, so 4
        // bytes stay unused per flush.
        val pix = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN)
        val rgb = FloatArray(3)
        val band = Math.min(32, height)
        val src = ShortArray(width * band * 4)
        val baked = if (active.usesNativeGrade) FloatArray(width * band * 3) else null
        var y = 0
        while (y < height) {
            checkCancelled()
            val rows = Math.min(band, height - y)
            read(y, rows, src)
            // baked is filled for the whole band before the loop reads three floats per pixel.
            baked?.let { active.nativeRows(src, 0, width, height, y, rows, it) }
            val n = width * rows
            for (p in 0 until n) {
                val o = p * 4
                if (baked != null) {
                    rgb[0] = baked[p * 3]
                    rgb[1] = baked[p * 3 + 1]
                    rgb[2] = baked[p * 3 + 2]
                } else {
                    // Band index p maps to image coordinates, e.g. width 100, p = 250 at y = 32
                    // gives x = 50, y = 34.
                    active.gradeAt(src[o], src[o + 1], src[o + 2], rgb, p % width, y + p / width, width, height)
                }
                pix.putShort(toU16(rgb[0]))
                pix.putShort(toU16(rgb[1]))
                pix.putShort(toU16(rgb[2]))
                if (pix.remaining() < 6) {
                    out.write(pix.array(), 0, pix.position())
                    pix.clear()
                }
            }
            y += rows
        }
        checkCancelled()
        if (pix.position() > 0) out.write(pix.array(), 0, pix.position())
    }

    private fun store(base: Int, tail: ByteArrayOutputStream, bytes: ByteArray): Int {
        // Offsets into the tail are kept even.
        if ((base + tail.size()) % 2 != 0) tail.write(0)
        val offset = base + tail.size()
        tail.write(bytes)
        return offset
    }

    private fun fieldValue(base: Int, tail: ByteArrayOutputStream, field: ExportMetadata.Field): Int =
        if (field.bytes.size > 4) {
            store(base, tail, field.bytes)
        } else {
            // Zero-pads to 4 bytes and reads them little-endian, so entry() writes the original
            // bytes back.
            ByteBuffer.wrap(field.bytes.copyOf(4)).order(ByteOrder.LITTLE_ENDIAN).int
        }

    private fun directory(base: Int, tail: ByteArrayOutputStream, fields: List<ExportMetadata.Field>): Int {
        // Field values are stored during the loop, so they land in tail before the directory that
        // references them.
        val bytes = ByteBuffer.allocate(2 + 12 * fields.size + 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.putShort(fields.size.toShort())
        fields.sortedBy { it.id }.forEach { field ->
            entry(bytes, field.id, field.type, field.count, fieldValue(base, tail, field))
        }
        bytes.putInt(0)
        return store(base, tail, bytes.array())
    }

    private fun toU16(v: Float): Short =
        (v * 65535f + 0.5f).toInt().coerceIn(0, 65535).toShort()

    // One 12-byte IFD entry; SHORT values occupy the first two bytes of
    // the 4-byte value field, left-justified as the spec requires.
    private fun entry(buf: ByteBuffer, tag: Int, type: Int, count: Int, value: Int) {
        buf.putShort(tag.toShort())
        buf.putShort(type.toShort())
        buf.putInt(count)
        if (type == 3 && count == 1) {
            buf.putShort(value.toShort())
            buf.putShort(0)
        } else {
            buf.putInt(value)
        }
    }
}
