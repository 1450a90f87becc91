/*
 * Carries a map of EXIF attribute strings, built by `from` from a source `ExifInterface` and
 * filtered by capture and location switches. `attach` writes that map into a finished image file
 * through `ExifInterface`. `rootFields`, `exifFields` and `gpsFields` turn the same map into raw
 * TIFF entries instead: id, type code, value count and little-endian bytes. Keys that are absent
 * or fail to parse are dropped from those lists.
 */
package com.seldetix.android.data.export

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Standard photographic metadata selected for a published export. */
data class ExportMetadata(
    val attributes: Map<String, String>,
) {
    /**
     * Copies every stored attribute into the file. It then sets orientation to normal and both
     * width/height tag pairs from the arguments, so these win over any mapped values.
     * `saveAttributes` rewrites the file in place.
     */
    fun attach(file: File, width: Int, height: Int) {
        // An empty map leaves the file untouched, including its orientation and dimension tags.
        if (attributes.isEmpty()) return
        val exif = ExifInterface(file)
        for ((key, value) in attributes) exif.setAttribute(key, value)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width.toString())
        exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height.toString())
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
        exif.saveAttributes()
    }

    /**
     * One raw TIFF directory entry: `count` is the number of values of `type`, and `bytes` holds
     * them little-endian.
     */
    data class Field(
        val id: Int,
        val type: Int,
        val count: Int,
        val bytes: ByteArray,
    )

    internal fun rootFields(): List<Field> = listOfNotNull(
        string(0x010F, "Make"),
        string(0x0110, "Model"),
        string(0x0132, "DateTime"),
    )

    internal fun exifFields(): List<Field> = listOfNotNull(
        rational(0x829A, "ExposureTime"),
        rational(0x829D, "FNumber"),
        short(0x8827, "PhotographicSensitivity"),
        string(0x9003, "DateTimeOriginal"),
        string(0x9004, "DateTimeDigitized"),
        short(0x9209, "Flash"),
        rational(0x920A, "FocalLength"),
        string(0x9291, "SubSecTimeOriginal"),
        short(0xA403, "WhiteBalance"),
        short(0xA405, "FocalLengthIn35mmFilm"),
        string(0xA433, "LensMake"),
        string(0xA434, "LensModel"),
    )

    /**
     * When at least one GPS key converts, a fixed four-byte entry with id 0x0000 is placed ahead
     * of the others. When none convert, the empty list is returned without it.
     */
    internal fun gpsFields(): List<Field> {
        val fields = listOfNotNull(
            string(0x0001, "GPSLatitudeRef"),
            rational(0x0002, "GPSLatitude"),
            string(0x0003, "GPSLongitudeRef"),
            rational(0x0004, "GPSLongitude"),
            byte(0x0005, "GPSAltitudeRef"),
            rational(0x0006, "GPSAltitude"),
            rational(0x0007, "GPSTimeStamp"),
            string(0x0010, "GPSImgDirectionRef"),
            rational(0x0011, "GPSImgDirection"),
            string(0x001D, "GPSDateStamp"),
        )
        if (fields.isEmpty()) return fields
        return listOf(Field(0x0000, TIFF_BYTE, 4, byteArrayOf(2, 3, 0, 0))) + fields
    }

    /**
     * Encodes ASCII and appends a NUL terminator, which is counted. For example, "Canon" gives 6
     * bytes and count 6.
     */
    private fun string(id: Int, key: String): Field? = attributes[key]?.let { value ->
        val bytes = value.toByteArray(Charsets.US_ASCII) + 0
        Field(id, TIFF_ASCII, bytes.size, bytes)
    }

    /**
     * Writes one 16-bit value, so "200" gives bytes C8 00. A value that is not an integer makes
     * the whole field null instead of throwing.
     */
    private fun short(id: Int, key: String): Field? = attributes[key]?.let { value ->
        Field(
            id = id,
            type = TIFF_SHORT,
            count = 1,
            runCatching {
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toInt().toShort()).array()
            }.getOrNull() ?: return null
        )
    }

    /**
     * Returns null when the value is not an integer.
     */
    private fun byte(id: Int, key: String): Field? = attributes[key]?.let { value ->
        Field(id, TIFF_BYTE, 1, byteArrayOf(runCatching { value.toInt().toByte() }.getOrNull() ?: return null))
    }

    /**
     * Each comma- or colon-separated segment becomes one 8-byte numerator/denominator pair. For
     * example, "37/1,46/1,2980/100" gives count 3 and 24 bytes. Any parse or range failure in any
     * segment drops the entire field.
     */
    private fun rational(id: Int, key: String): Field? = attributes[key]?.let { value ->
        runCatching {
            // A GPSTimeStamp written h:m:s splits at its colons; other values at their commas.
            val separator = if (key == "GPSTimeStamp" && ':' in value) charArrayOf(':') else charArrayOf(',')
            val segments = value.split(*separator)
            val bytes = ByteBuffer.allocate(segments.size * Integer.BYTES * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
            segments.forEach { segment ->
                val parts = segment.trim().split(*charArrayOf('/'))
                // "1/250" is used as written. A plain decimal is scaled instead, so "2.8" becomes
                // 2800000/1000000 and "12" from "12:30:15" becomes 12000000/1000000.
                val fraction = if (parts.size == 2) {
                    val numerator = parts.first().toLong()
                    val denominator = parts.last().toLong()
                    numerator to denominator
                } else {
                    val scaledNumerator = (segment.toDouble() * GPS_FRACTION_DENOMINATOR).toLong()
                    scaledNumerator to GPS_FRACTION_DENOMINATOR
                }
                // Both parts must fit an unsigned 32-bit value, and the denominator must not be
                // zero. A negative value or zero denominator throws here and is turned into null.
                require(
                    fraction.first in 0..UINT_MAX &&
                        fraction.second in 1..UINT_MAX
                )
                // `toInt` keeps the low 32 bits, so 4294967295 is stored as -1, which is the same
                // FF FF FF FF unsigned pattern.
                bytes.putInt(fraction.first.toInt()).putInt(fraction.second.toInt())
            }
            Field(id, TIFF_RATIONAL, segments.size, bytes.array())
        }.getOrNull() ?: return null
    }

    companion object {
        /**
         * Largest unsigned 32-bit value, used as the upper bound for rational parts.
         */
        private const val UINT_MAX = 0xFFFF_FFFFL
        private const val TIFF_BYTE = 1
        private const val TIFF_ASCII = 2
        private const val TIFF_SHORT = 3
        private const val TIFF_RATIONAL = 5
        private const val GPS_FRACTION_DENOMINATOR = 1_000_000L

        /**
         * Shared instance with no attributes; `attach` on it does nothing.
         */
        val EMPTY = ExportMetadata(attributes = emptyMap())

        private val captureTags = listOf(
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE,
            "SubSecTimeOriginal",
            ExifInterface.TAG_LENS_MAKE,
            ExifInterface.TAG_LENS_MODEL,
        )

        private val locationTags = listOf(
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
            ExifInterface.TAG_GPS_IMG_DIRECTION,
        )

        /**
         * A null source gives `EMPTY`. Each tag the source has no value for is omitted. With both
         * switches false the map is empty.
         */
        fun from(source: ExifInterface?, capture: Boolean, location: Boolean): ExportMetadata {
            if (source == null) return EMPTY
            val tags = buildList {
                if (capture) addAll(captureTags)
                if (location) addAll(locationTags)
            }
            return ExportMetadata(tags.mapNotNull { tag -> source.getAttribute(tag)?.let(tag::to) }.toMap())
        }
    }
}
