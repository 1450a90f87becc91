/*
 * Holds one saved photo variant: its identifiers, location, name, revision and timestamps,
 * optional source hash and size, plus rating and label.
 */
package com.seldetix.android.data.library

import com.seldetix.android.core.model.PhotoLabel

data class SavedPhoto(
    val assetId: String,
    val variantId: String,
    val uri: String,
    val name: String,
    val revision: Long,
    val updatedAt: Long,
    val sourceSha256: String? = null,
    val sourceSize: Long? = null,
    val rating: Int = 0,
    val label: PhotoLabel = PhotoLabel.NONE,
)
