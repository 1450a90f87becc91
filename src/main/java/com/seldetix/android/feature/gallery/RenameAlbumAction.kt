/*
 * A click callback that starts renaming one album by writing to two shared Compose states that the
 * caller owns.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.runtime.MutableState

import com.seldetix.android.core.model.PhotoAlbum

internal class RenameAlbumAction(
    private val album: PhotoAlbum,
    private val controller: PhotoOrganizationController,
    private val renamedState: MutableState<PhotoAlbum?>,
    private val namingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Stores the album as the rename target and sets namingState to true before calling
        // controller.dismissError().
        renamedState.value = album
        namingState.value = true
        controller.dismissError()
    }
}
