/*
 * Tap handler for a photo: during an active selection it toggles the photo, otherwise it asks the
 * controller to open it, passing onOpen along.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri

import com.seldetix.android.data.library.SavedPhoto

internal class OpenOrToggleAction(
    private val selection: PhotoSelectionController,
    private val photo: SavedPhoto,
    private val controller: SavedPhotosController,
    private val onOpen: (Uri) -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (selection.active) selection.toggle(photo) else controller.open(photo, onOpen)
    }
}
