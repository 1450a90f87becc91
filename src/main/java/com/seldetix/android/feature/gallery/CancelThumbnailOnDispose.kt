/*
 * Disposal half of the thumbnail effect: when Compose disposes it, it cancels the controller's
 * thumbnail work for the photo's asset id.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.runtime.DisposableEffectResult

import com.seldetix.android.data.library.SavedPhoto

internal class CancelThumbnailOnDispose(
    private val controller: SavedPhotosController,
    private val photo: SavedPhoto,
) : DisposableEffectResult {

    override fun dispose() {
        controller.cancelThumbnail(photo.assetId)
    }
}
