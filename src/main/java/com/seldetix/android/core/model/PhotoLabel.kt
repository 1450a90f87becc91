/*
 * Colour labels, each tied to a fixed string id.
 */
package com.seldetix.android.core.model

enum class PhotoLabel(val id: String) {
    NONE("none"),
    RED("red"),
    YELLOW("yellow"),
    GREEN("green"),
    BLUE("blue"),
    PURPLE("purple");

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown id such as "Red" throws
         * IllegalStateException rather than returning null.
         */
        fun fromId(id: String): PhotoLabel =
            entries.firstOrNull { it.id == id } ?: throw IllegalStateException("UNSUPPORTED_PHOTO_LABEL")
    }
}
