/*
 * Writes one fixed 5×3 16-bit RGBA image through the export paths and checks each output at the
 * byte level. For PNG it checks the chunk structure, for TIFF the tags and samples. For PNG and
 * JPEG, decoding must give the same pixels as grading through Rgba16Bitmap. Every format must also
 * carry the same EXIF capture fields and GPS position, read back with ExifInterface.
 * ExportMetadata.from is checked last for keeping only the capture or location groups it is asked
 * for.
 */
package com.seldetix.android.data.export

import android.app.Application
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Rgba16Source
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PNG, JPEG and TIFF outputs the export encodes, and the metadata they carry. */
@RunWith(RobolectricTestRunner::class)
class ExportWritersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val width = 5
    private val height = 3
    /**
     * Colour samples follow i·4099 mod 65536: for example, i = 1 gives 4099 and i = 16 gives 65584
     * − 65536 = 48. Every fourth sample is alpha, -1, which is 0xFFFF read as unsigned.
     */
    private val rgba16 = ShortArray(width * height * 4) { i -> if (i % 4 == 3) -1 else (i * 4099 % 65536).toShort() }
    private val source = object : Rgba16Source {
        override val width = this@ExportWritersTest.width
        override val height = this@ExportWritersTest.height
        // Copies rows y until y + rows out of the packed array at four shorts per pixel; let {}
        // discards copyInto's return value so the override returns Unit.
        override fun readRows(y: Int, rows: Int, destination: ShortArray) =
            rgba16.copyInto(destination, 0, y * width * 4, (y + rows) * width * 4).let {}
    }
    private val grade = Grade(1.1f, 1f, 0.9f, 1.2f, 0.1f, 0f, 1f, 0f, 0f, 0f, 0f, FloatArray(3), FloatArray(3), FloatArray(3))
    private val capture = mapOf(
        ExifInterface.TAG_MAKE to "TestMake",
        ExifInterface.TAG_MODEL to "TestModel",
        ExifInterface.TAG_DATETIME_ORIGINAL to "2024:05:06 07:08:09",
        ExifInterface.TAG_F_NUMBER to "2.8",
    )
    private val location = mapOf(
        ExifInterface.TAG_GPS_LATITUDE_REF to "N",
        ExifInterface.TAG_GPS_LATITUDE to "48/1,51/1,30/1",
        ExifInterface.TAG_GPS_LONGITUDE_REF to "E",
        ExifInterface.TAG_GPS_LONGITUDE to "2/1,17/1,40/1",
    )
    private val metadata = ExportMetadata(capture + location)

    /**
     * Runs a writer against an in-memory stream and returns the bytes it wrote.
     */
    private fun written(write: (ByteArrayOutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()

    /** The graded pixels the app's Bitmap path would save, to compare the row writers with. */
    private fun expectedPixels() = Rgba16Bitmap.convert(source, grade) {}.let { bitmap ->
        IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    }

    /**
     * Decodes with the platform decoder and checks the size before reading ARGB ints, so a wrong
     * size fails clearly rather than in getPixels.
     */
    private fun decodedPixels(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { bitmap ->
        assertEquals(width to height, bitmap.width to bitmap.height)
        IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    }

    private fun assertKeepsMetadata(exif: ExifInterface) {
        assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals("TestModel", exif.getAttribute(ExifInterface.TAG_MODEL))
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals(2.8, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0), 1e-6)
        val latLong = exif.latLong!!
        assertEquals(48 + 51 / 60.0 + 30 / 3600.0, latLong[0], 1e-6)
        assertEquals(2 + 17 / 60.0 + 40 / 3600.0, latLong[1], 1e-6)
    }

    @Test
    fun pngHasItsSignatureCheckedChunksTheGradedPixelsAndTheMetadata() {
        val png = written { PngRowWriter.write(source, grade, it, {}, metadata) }
        // The fixed eight-byte PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A), png.copyOf(8))
        val buffer = ByteBuffer.wrap(png).order(ByteOrder.BIG_ENDIAN)
        val types = mutableListOf<String>()
        var at = 8
        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC over
        // type plus data, so the next chunk starts 12 + length bytes on.
        while (at < png.size) {
            val length = buffer.getInt(at)
            val type = String(png, at + 4, 4, Charsets.US_ASCII)
            val crc = CRC32().apply { update(png, at + 4, 4 + length) }
            assertEquals(type, crc.value.toInt(), buffer.getInt(at + 8 + length))
            types += type
            at += 12 + length
        }
        // distinct() lets IDAT span several chunks while still fixing the order in which each
        // chunk type first appears.
        assertEquals(listOf("IHDR", "sRGB", "eXIf", "IDAT", "IEND"), types.distinct())
        // Exact equality holds because PNG is lossless, so the row writer must match the Bitmap
        // path pixel for pixel.
        assertArrayEquals(expectedPixels(), decodedPixels(png))
        assertKeepsMetadata(ExifInterface(png.inputStream()))
    }

    /** The app's JPEG path where the native row encoder is missing: the graded bitmap, compressed, then its EXIF attached. */
    private fun jpegFile() = java.io.File(context.cacheDir, "export.jpg").also { file ->
        file.outputStream().use { Rgba16Bitmap.convert(source, grade) {}.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, it) }
        metadata.attach(file, width, height)
    }

    @Test
    fun jpegDecodesToTheGradedPixelsAndCarriesTheMetadata() {
        val jpeg = jpegFile().readBytes()
        // A JPEG starts with the SOI marker FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val decoded = decodedPixels(jpeg)
        val expected = expectedPixels()
        // Shifts 0, 8 and 16 pick the blue, green and red bytes of each ARGB pixel, and each may
        // differ by up to 24 of 255 for JPEG's lossy coding, even at quality 100.
        for (i in expected.indices) for (shift in intArrayOf(0, 8, 16)) {
            assertEquals((expected[i] shr shift and 0xFF).toFloat(), (decoded[i] shr shift and 0xFF).toFloat(), 24f)
        }
        assertKeepsMetadata(ExifInterface(jpeg.inputStream()))
    }

    @Test
    fun tiffKeepsThe16BitSamplesUngradedAndCarriesTheMetadata() {
        // The samples are compared below with the raw source, so this call must write them
        // ungraded.
        val tiff = written { TiffWriter.writeNative(source, null, null, it, {}, metadata) }
        val buffer = ByteBuffer.wrap(tiff).order(ByteOrder.LITTLE_ENDIAN)
        // The header is little-endian with the first IFD offset at byte 4; each IFD entry is 12
        // bytes after a 2-byte count, with its value or value offset in the last 4 bytes.
        val ifd = buffer.getInt(4)
        val entries = (0 until buffer.getShort(ifd).toInt()).associate { i ->
            buffer.getShort(ifd + 2 + 12 * i).toInt() to buffer.getInt(ifd + 2 + 12 * i + 8)
        }
        // Tag 258 is BitsPerSample in the TIFF standard; with three samples its value is an offset
        // to three shorts.
        val bits = entries.getValue(258)
        assertEquals(listOf(16, 16, 16), (0..2).map { buffer.getShort(bits + 2 * it).toInt() })
        // Tags 273 and 279 are StripOffsets and StripByteCounts: one strip of 5·3·6 = 90 bytes,
        // three 16-bit samples per pixel, that ends the file.
        val strip = entries.getValue(273)
        assertEquals(width * height * 6, entries.getValue(279))
        assertEquals(tiff.size, strip + width * height * 6)
        // Dropping every fourth sample, the alpha, gives the RGB samples in the order they are
        // expected in the strip.
        val samples = rgba16.filterIndexed { i, _ -> i % 4 != 3 }
        assertEquals(samples, samples.indices.map { buffer.getShort(strip + 2 * it) })
        val exif = ExifInterface(tiff.inputStream())
        assertEquals(width, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0))
        assertKeepsMetadata(exif)
    }

    @Test
    fun metadataKeepsOnlyTheChosenGroups() {
        val exif = ExifInterface(jpegFile())
        // filterKeys ignores any other tags the JPEG path wrote and compares only the capture tags
        // put in.
        assertEquals(capture, ExportMetadata.from(exif, capture = true, location = false).attributes.filterKeys(capture::containsKey))
        assertNull(ExportMetadata.from(exif, capture = true, location = false).attributes[ExifInterface.TAG_GPS_LATITUDE])
        val placeOnly = ExportMetadata.from(exif, capture = false, location = true)
        assertNull(placeOnly.attributes[ExifInterface.TAG_MAKE])
        assertEquals(location, placeOnly.attributes.filterKeys(location::containsKey))
        // The GPS directory opens with its version, 2.3.0.0.
        assertArrayEquals(byteArrayOf(2, 3, 0, 0), placeOnly.gpsFields().first { it.id == 0 }.bytes)
        // With both groups off, nothing is kept.
        assertTrue(ExportMetadata.from(exif, capture = false, location = false).attributes.isEmpty())
    }
}
