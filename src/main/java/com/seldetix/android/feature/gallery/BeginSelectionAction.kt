/*
 * Wraps a selection controller and a photo as a no-argument function, so calling it passes that
 * photo to the controller's begin.
 */
package com.seldetix.android.feature.gallery

import com.seldetix.android.data.library.SavedPhoto

/**
 * Starts a selection with this photo.
 */
internal class BeginSelectionAction(private val selection: PhotoSelectionController, private val photo: SavedPhoto) :
    () -> Unit {
    override fun invoke() = selection.begin(photo)
}
