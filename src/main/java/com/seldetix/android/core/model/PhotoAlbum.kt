/*
 * Holds an album's identifier, display name and a count, unvalidated.
 */
package com.seldetix.android.core.model

data class PhotoAlbum(val id: String, val name: String, val count: Long)
