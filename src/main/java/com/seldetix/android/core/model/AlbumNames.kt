/*
 * Trims and NFC-normalizes album names, then throws INVALID_ALBUM_NAME if the result is blank,
 * longer than 40 code points or contains control characters. key lowercases with Locale.ROOT for
 * case-insensitive matching.
 */
package com.seldetix.android.core.model

import java.text.Normalizer
import java.util.Locale

internal object AlbumNames {
    fun normalize(name: String): String {
        val value = Normalizer.normalize(name.trim(), Normalizer.Form.NFC)
        require(value.isNotBlank()) { "INVALID_ALBUM_NAME" }
        require(value.codePointCount(0, value.length) <= 40) { "INVALID_ALBUM_NAME" }
        require(value.none(Char::isISOControl)) { "INVALID_ALBUM_NAME" }
        return value
    }

    fun key(name: String): String = normalize(name).lowercase(Locale.ROOT)
}
