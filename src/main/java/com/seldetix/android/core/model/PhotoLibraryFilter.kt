/*
 * Library filter criteria, validated on construction.
 */
package com.seldetix.android.core.model

data class PhotoLibraryFilter(
    val albumId: String? = null,
    val minimumRating: Int = 0,
    val label: PhotoLabel? = null,
    val unratedOnly: Boolean = false,
) {
    init {
        require(minimumRating in 0..5)
        // Unrated-only cannot be combined with a minimum rating, so unratedOnly=true with
        // minimumRating=3 throws.
        require(!unratedOnly || minimumRating == 0)
    }
    /**
     * True when any field differs from its default, so a default-constructed filter is inactive.
     */
    val active: Boolean
        get() = albumId != null || minimumRating != 0 || label != null || unratedOnly
}
