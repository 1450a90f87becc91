package com.seldetix.android.feature.lighttable

/** Name, caption, pixel size and format of a viewed photo. */
internal data class ViewingMetadata(
    val name: String,
    val caption: String,
    val width: Int,
    val height: Int,
    val format: String,
)
