/*
 * Opens a saved photo by parsing its URI and checking access on the IO dispatcher; success clears
 * that photo's source error and passes the URI to onReady, any other exception records one, and
 * cancellation is rethrown.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri

import com.seldetix.android.data.library.SavedPhoto

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun SavedPhotosController.openRequest(photo: SavedPhoto, onReady: (Uri) -> Unit) {
    try {
        val uri = Uri.parse(photo.uri)
        withContext(Dispatchers.IO) { checkSourceAccess(uri, photo) }
        sourceErrors = sourceErrors - photo.assetId
        onReady(uri)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Failures thrown by Uri.parse, checkSourceAccess or onReady itself all end up here.
        sourceErrors = sourceErrors + (photo.assetId to sourceFailure(error))
    } finally {
        // Only the request that is still the active load resets the opening state.
        if (load == currentCoroutineContext()[Job]) {
            opening = false
            loading = false
        }
    }
}
