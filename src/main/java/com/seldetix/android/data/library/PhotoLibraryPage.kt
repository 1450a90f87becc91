/*
 * Carries saved photos, albums, and matching and total counts as one result.
 */
package com.seldetix.android.data.library

import com.seldetix.android.core.model.PhotoAlbum

data class PhotoLibraryPage(
    val photos: List<SavedPhoto>,
    val albums: List<PhotoAlbum>,
    val matchingCount: Long,
    val totalCount: Long,
)
