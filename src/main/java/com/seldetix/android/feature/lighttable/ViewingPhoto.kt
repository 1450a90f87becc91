/*
 * Holds one photo's state for viewing: its key and name, optional bitmaps, and source metadata.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.Bitmap
import com.seldetix.android.core.model.TableAppearance

/**
 * Callers must pass key, thumbnail, detail and name, though both bitmaps may be null; the other
 * eight fields fall back to defaults.
 */
data class ViewingPhoto(
    val key: String,
    val thumbnail: Bitmap?,
    val detail: Bitmap?,
    val name: String,
    val caption: String = "",
    val error: String? = null,
    val wallDetail: Bitmap? = null,
    val canRefine: Boolean = false,
    val sourceWidth: Int = 0,
    val sourceHeight: Int = 0,
    val sourceFormat: String = "",
    val appearance: TableAppearance? = null
)
