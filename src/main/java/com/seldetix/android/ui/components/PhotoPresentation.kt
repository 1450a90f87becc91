/*
 * Classifies a source photo's format from its file name and MIME type, and formats capture
 * metadata for display. sourcePhotoInfo is the pure classifier. rememberSourcePhotoInfo wraps it
 * for Compose: it first returns a result built from the given name or the URI's path, then
 * replaces it with one built from the content resolver's display name and MIME type.
 * captureReadouts and captureClock turn label/value pairs into short readout strings and an HH:MM
 * clock, and cameraNumber normalises rational or decimal values for them.
 */
package com.seldetix.android.ui.components

import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Upper-case extensions treated as RAW; they also decide whether the detail line names the
 * extension.
 */
private val rawExtensions = setOf(
    "DNG",
    "NEF",
    "NRW",
    "ARW",
    "SRF",
    "SR2",
    "CR2",
    "CR3",
    "CRW",
    "RAF",
    "ORF",
    "RW2",
    "PEF",
    "SRW",
    "RAW",
    "RWL",
    "3FR",
    "IIQ",
)

fun sourcePhotoInfo(
    name: String,
    mime: String? = null,
    raw: Boolean = false,
): SourcePhotoInfo {
    // Upper-cased with Locale.ROOT so matching ignores the device locale; "img.cr3" gives "CR3",
    // and a name without a dot gives an empty extension.
    val extension = name.substringAfterLast('.', "").uppercase(Locale.ROOT)
    // Drops any parameters after ';', so "image/jpeg; q=1" still matches "image/jpeg".
    val mimeBase = mime?.substringBefore(';')?.lowercase(Locale.ROOT)
    val mimeFormat = when (mimeBase) {
        "image/jpeg", "image/jpg" -> "JPG"
        "image/png" -> "PNG"
        "image/tiff", "image/x-tiff" -> "TIFF"
        "image/heic", "image/heic-sequence" -> "HEIC"
        "image/heif", "image/heif-sequence" -> "HEIF"
        "image/webp" -> "WEBP"
        "image/avif" -> "AVIF"
        else -> null
    }
    // RAW is chosen by the explicit flag, a known extension, or a MIME type containing "raw" or
    // "dng".
    val isRaw = raw ||
            extension in rawExtensions ||
            mimeBase?.contains("raw") == true ||
            mimeBase?.contains("dng") == true
    // Order matters: RAW first, then MIME, then extension, so "a.png" with MIME image/jpeg becomes
    // "JPG".
    val format = when {
        isRaw -> "RAW"
        mimeFormat != null -> mimeFormat
        extension in setOf("JPG", "JPEG", "JPE") -> "JPG"
        extension in setOf("TIF", "TIFF") -> "TIFF"
        extension in setOf("PNG", "HEIC", "HEIF", "WEBP", "AVIF") -> extension
        else -> "照片"
    }
    // Only known RAW extensions get a suffix; "x.bin" with raw=true yields detail "RAW".
    val detail = if (format == "RAW" && extension in rawExtensions) {
        "RAW · $extension"
    } else {
        format
    }
    return SourcePhotoInfo(name = name, format = format, detail = detail)
}

@Composable
fun rememberSourcePhotoInfo(
    uri: Uri?,
    name: String? = null,
    raw: Boolean = false,
): SourcePhotoInfo {
    val context = LocalContext.current
    // Shown until the lookup finishes; the name falls back to the URI's last path segment, then a
    // fixed placeholder.
    val fallback = remember(uri, name, raw) {
        sourcePhotoInfo(name ?: uri?.lastPathSegment ?: "测试图", raw = raw)
    }
    // Restarts whenever uri, name or raw change; resetting to fallback first keeps an earlier
    // URI's result from lingering.
    val info by produceState(initialValue = fallback, uri, name, raw) {
        value = fallback
        if (uri != null) {
            // Resolve the display name and MIME type from the content resolver off the main thread
            value = withContext(Dispatchers.IO) {
                // A given name skips the query; a failed query, empty cursor or null column falls
                // back to the fallback name.
                val displayName = name ?: runCatching {
                    context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            cursor.getString(0)
                        } else {
                            null
                        }
                    }
                }.getOrNull() ?: fallback.name
                // If getType fails, MIME is null and classification relies on the extension.
                val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
                sourcePhotoInfo(displayName, mime, raw)
            }
        }
    }
    return info
}

/**
 * "28/10" gives "2.8" and "50/1" gives "50"; a zero denominator, non-numeric text or several
 * slashes return the input unchanged.
 */
private fun cameraNumber(value: String): String {
    val numeric = value.split('/').let { parts ->
        if (parts.size == 2) {
            val denominator = parts[1].toDoubleOrNull()
            if (denominator == null || denominator == 0.0) null
            else parts[0].toDoubleOrNull()?.div(denominator)
        } else {
            value.toDoubleOrNull()
        }
    }
    return when {
        numeric == null || numeric.isNaN() || numeric.isInfinite() -> value
        // Whole numbers print without ".0".
        numeric == numeric.toLong().toDouble() -> numeric.toLong().toString()
        else -> numeric.toString()
    }
}

/**
 * At most four readouts, in fixed order; missing keys are skipped and toMap keeps the last of
 * duplicate keys.
 */
fun captureReadouts(info: List<Pair<String, String>>): List<String> {
    val values = info.toMap()
    return buildList {
        values["焦距（毫米）"]?.let { add("${cameraNumber(it)} mm") }
        values["光圈"]?.let { add("f/${cameraNumber(it)}") }
        values["快门时间（秒）"]?.let { shutter ->
            val number = shutter.toDoubleOrNull()
            add(
                when {
                    // Fractions such as "1/250" are kept as written.
                    shutter.contains('/') -> "$shutter s"
                    // Exposures under one second become reciprocals: 0.004 gives "1/250 s".
                    number != null && number > 0.0 && number < 1.0 ->
                        "1/${(1.0 / number).roundToInt()} s"
                    else -> "${cameraNumber(shutter)} s"
                },
            )
        }
        values["ISO"]?.let { add("ISO $it") }
    }
}

fun captureClock(info: List<Pair<String, String>>): String? {
    val date = info.firstOrNull { it.first == "拍摄时间" }?.second ?: return null
    // Takes the first HH:MM after a space or 'T', so "... 14:32:10" gives "14:32".
    return Regex("""(?: |T)([0-2][0-9]:[0-5][0-9])""")
        .find(date)
        ?.groupValues
        ?.get(1)
}
