/*
 * Runs one source action for a photo. On success it clears that asset's entry in sourceErrors, and
 * on failure it stores a sourceFailure entry keyed by assetId. The busy flags reset only while
 * this coroutine's Job is still sourceJob.
 */
package com.seldetix.android.feature.gallery

import com.seldetix.android.data.library.SavedPhoto

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun SavedPhotosController.sourceOperation(action: suspend () -> Unit, photo: SavedPhoto) {
    try {
        action()
        sourceErrors = sourceErrors - photo.assetId
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        sourceErrors =
            sourceErrors +
                (
                    photo.assetId to
                        sourceFailure(
                            error,
                        )
                    )
    } finally {
        // Only the still-active source job clears the busy flags.
        if (sourceJob == currentCoroutineContext()[Job]) {
            loading = false
            checkingAsset = null
            committingSource = false
        }
    }
}
