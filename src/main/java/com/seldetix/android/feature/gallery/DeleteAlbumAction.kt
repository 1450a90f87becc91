/*
 * A click callback for one album: it writes that album into deletionState, so composables reading
 * that state recompose, then calls controller.dismissError().
 */
package com.seldetix.android.feature.gallery

import androidx.compose.runtime.MutableState

import com.seldetix.android.core.model.PhotoAlbum

internal class DeleteAlbumAction(
    private val album: PhotoAlbum,
    private val controller: PhotoOrganizationController,
    private val deletionState: MutableState<PhotoAlbum?>,
) : () -> Unit {
    override fun invoke() {
        deletionState.value = album
        controller.dismissError()
    }
}
