/*
 * Holds an ordered photo list, an optional current photo and a selected subset, and checks their
 * consistency whenever one is constructed. remap and without return new sessions through the
 * constructor, so every result is checked again. toJson and fromJson round-trip a strict JSON form
 * that carries version 1.
 */
package com.seldetix.android.core.model

import org.json.JSONArray
import org.json.JSONObject

data class SavedEditSession(
        val photos: List<String>,
        val current: String?,
        val selected: Set<String>
) {
    /**
     * Violations throw IllegalArgumentException: at most 500 distinct, non-blank photos of up to
     * 16384 chars each; current is null exactly when photos is empty, else one of photos; selected
     * is a subset.
     */
    init {
        require(photos.size <= 500) { "WORKBENCH_TOO_LARGE" }
        require(photos.distinct().size == photos.size)
        require(photos.all { it.isNotBlank() && it.length <= 16 * 1024 })
        require(if (photos.isEmpty()) current == null else current in photos)
        require(selected.all { it in photos })
    }

    fun remap(resolve: (String) -> String): SavedEditSession {
        val resolved = photos.associateWith(resolve)
        // Photos resolving to one value collapse to its first position, e.g. [a, b] both mapping
        // to x gives [x].
        val newPhotos = photos.map { resolved.getValue(it) }.distinct()
        val newCurrent = current?.let { resolved.getValue(it) }
        return SavedEditSession(
                newPhotos,
                newCurrent,
                selected.map { resolved.getValue(it) }.toSet()
        )
    }

    /**
     * Example: photos [a,b,c] with current b; removing {b} leaves [a,c], and index 1 makes c
     * current; removing everything leaves an empty list, so current becomes null.
     */
    fun without(removed: Set<String>): SavedEditSession {
        val remaining = photos.filterNot { it in removed }
        // Fall back to the photo now at the removed current's position, clamped to the remaining range
        val nextCurrent =
                current?.takeIf { it !in removed }
                        ?: remaining.getOrNull(
                                photos.indexOf(current)
                                        .coerceAtLeast(0)
                                        .coerceAtMost((remaining.size - 1).coerceAtLeast(0))
                        )
        return SavedEditSession(remaining, nextCurrent, selected - removed)
    }

    /**
     * Selected entries are written in photo order rather than set order.
     */
    fun toJson(): String =
            JSONObject()
                    .put("version", 1)
                    .put("photos", JSONArray(photos))
                    .put("current", current ?: JSONObject.NULL)
                    .put("selected", JSONArray(photos.filter { it in selected }))
                    .toString()

    companion object {
        fun fromJson(raw: String): SavedEditSession {
            require(raw.length <= 2 * 1024 * 1024)
            val root = JSONObject(raw)
            val expected = setOf("version", "photos", "current", "selected")
            // Version must be numeric and equal to 1, and the next check rejects any missing or
            // extra key.
            require(root.get("version") is Number && root.getDouble("version") == 1.0)
            require(root.keys().asSequence().toSet() == expected)
            val savedCurrent =
                    if (root.isNull("current")) {
                        null
                    } else {
                        val value = root.get("current")
                        require(value is String)
                        value
                    }
            val savedSelected = root.strings("selected")
            // Rejects duplicates that toSet would otherwise drop silently.
            require(savedSelected.distinct().size == savedSelected.size)
            val savedPhotos = root.strings("photos")
            return SavedEditSession(savedPhotos, savedCurrent, savedSelected.toSet())
        }

        private fun JSONObject.strings(name: String): List<String> {
            val array = getJSONArray(name)
            // Caps the size before reading; any element that is not a JSON string fails.
            require(array.length() <= 500)
            return List(array.length()) { indexed ->
                val value = array.get(indexed)
                require(value is String)
                value
            }
        }
    }
}
