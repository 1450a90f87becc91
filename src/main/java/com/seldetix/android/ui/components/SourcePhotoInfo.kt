/*
 * Display name, format label and detail line for a source photo.
 */
package com.seldetix.android.ui.components

data class SourcePhotoInfo(
    val name: String,
    val format: String,
    val detail: String,
)
