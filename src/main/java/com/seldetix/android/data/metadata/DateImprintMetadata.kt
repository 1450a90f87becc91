/*
 * Turns a photo's EXIF tags into a short date string and a line of shooting data for the date
 * imprint. from parses the capture date and collects focal length, aperture, shutter and ISO
 * through the private helpers; applyTo then copies the result into EditorParams, by default only
 * into fields that are still blank.
 */
package com.seldetix.android.data.metadata

import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.core.model.EditorParams
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

data class DateImprintMetadata(
    val dateText: String = "",
    val dataText: String = ""
) {
    val available: Boolean get() = dateText.isNotEmpty() || dataText.isNotEmpty()

    /**
     * An empty value here never clears a field, even with replace set.
     */
    fun applyTo(params: EditorParams, replace: Boolean = false) {
        if (dateText.isNotEmpty() && (replace || params.dateImprintText.isBlank())) {
            params.dateImprintText = dateText
        }
        if (dataText.isNotEmpty() && (replace || params.dateImprintDataText.isBlank())) {
            params.dateImprintDataText = dataText
        }
    }

    companion object {
        fun from(exif: ExifInterface?): DateImprintMetadata {
            if (exif == null) return DateImprintMetadata()
            // Falls back to the digitized time when the original is absent or cannot be parsed.
            val date = listOf(
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_DATETIME_DIGITIZED
            )
                .firstNotNullOfOrNull { parseDate(exif.getAttribute(it)) }

            val data = buildList {
                exif.numberAttribute(ExifInterface.TAG_FOCAL_LENGTH)?.let { add("${decimal(it)}mm") }
                exif.numberAttribute(ExifInterface.TAG_F_NUMBER)?.let { add("F${decimal(it)}") }
                exif.numberAttribute(ExifInterface.TAG_EXPOSURE_TIME)?.let { seconds ->
                    val reciprocal = 1.0 / seconds
                    val rounded = reciprocal.roundToLong()
                    // Shows a fraction only when the reciprocal is within 0.5% of a whole number
                    // of at least 2: 0.004 s gives "1/250s", while 0.3 s (reciprocal 3.33, 10%
                    // off) gives "0.3s".
                    val nearWhole = abs(reciprocal - rounded) / reciprocal < 0.005 && rounded >= 2L
                    add((if (seconds < 1.0 && nearWhole) "1/$rounded" else decimal(seconds)) + "s")
                }
                exif.numberAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.let { add("ISO${decimal(it)}") }
            }.joinToString(" ")

            val formattedDate = date?.let { value ->
                val year = (value.year % 100).toString().padStart(2, '0')
                "'$year ${value.monthValue} ${value.dayOfMonth}"
            }.orEmpty()

            return DateImprintMetadata(formattedDate, data)
        }

        private fun ExifInterface.numberAttribute(name: String): Double? =
            getAttributeDouble(name, Double.NaN).takeIf { it.isFinite() && it > 0.0 && it <= 1_000_000_000.0 }

        @Suppress("ReturnCount")
        private fun parseDate(value: String?): LocalDate? {
            val match = datePattern.matchEntire(value?.trim().orEmpty()) ?: return null
            return runCatching {
                val year = match.groupValues[1]
                val month = match.groupValues[2]
                val day = match.groupValues[3]
                // Year zero and impossible dates such as month 00 throw here and become null
                // through runCatching.
                require(year.toInt() > 0)
                LocalDate.of(year.toInt(), month.toInt(), day.toInt())
            }.getOrNull()
        }

        private fun decimal(value: Double): String =
            "%.4f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')

        private val datePattern = Regex("""^(\d{4})[:-](\d{2})[:-](\d{2})(?:[ T].*)?$""")
    }
}
