/*
 * Describes a table source by its URI and name, with optional asset and variant ids, edit
 * revision, previews, pixel size, format and appearance.
 */
package com.seldetix.android.core.model

data class TableSource(
    val uri: String,
    val name: String,
    val assetId: String? = null,
    val variantId: String? = null,
    val editRevision: Long = 0,
    val preview: String? = null,
    val pixelWidth: Int = 0,
    val pixelHeight: Int = 0,
    val format: String = "",
    val renderedPreview: String? = null,
    val appearance: TableAppearance? = null,
)
