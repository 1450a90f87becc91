/*
 * Per-photo rating 0..5, colour label, album ids and a non-negative revision, checked on
 * construction.
 */
package com.seldetix.android.core.model

data class PhotoOrganization(
    val rating: Int = 0,
    val label: PhotoLabel = PhotoLabel.NONE,
    val albums: Set<String> = emptySet(),
    val revision: Long = 0,
) {
    init {
        require(rating in 0..5)
        require(revision >= 0)
    }
}
