/*
 * Body for Compose's DisposableEffect: entering composition asks the controller for the photo's
 * thumbnail.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.seldetix.android.data.library.SavedPhoto

internal class LoadThumbnailEffect(
    private val controller: SavedPhotosController,
    private val photo: SavedPhoto,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        controller.thumbnail(photo)
        // The returned object cancels that same request when the effect leaves composition or its
        // keys change.
        return CancelThumbnailOnDispose(controller, photo)
    }
}
