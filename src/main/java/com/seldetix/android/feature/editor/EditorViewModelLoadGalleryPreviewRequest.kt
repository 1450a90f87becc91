/*
 * Decodes a preview for one URI with decodeSampled at 640 on the IO dispatcher, then either adds
 * it to the view model's gallery preview map or records an error. Whatever the outcome, the URI's
 * job entry is removed, but only while that entry is still this coroutine's job.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal class EditorViewModelLoadGalleryPreviewRequest(
    private val viewModel: EditorViewModel,
    private val uri: Uri
) {
    @JvmName("loadGalleryPreview")
    suspend operator fun invoke() = try {
        val bitmap = withContext(Dispatchers.IO) { viewModel.decodeSampled(uri, 640) }
        // A bitmap nobody wants any more, or one beaten by another load of the same URI, is
        // recycled to free its memory.
        if (!isWanted() || viewModel.galleryPreviews.containsKey(uri)) bitmap.recycle() else {
            val updated = LinkedHashMap(viewModel.galleryPreviews)
            updated[uri] = bitmap
            // Keep only the 6 most recently added previews.
            val overflow = (updated.size - 6).coerceAtLeast(0)
            // LinkedHashMap keeps insertion order, so the first keys are the oldest; with seven
            // entries, overflow is 1 and the oldest is dropped.
            updated.keys.take(overflow).forEach { updated.remove(it) }
            viewModel.galleryPreviews = updated
        }
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so it is not shown as a load error.
        throw ce
    } catch (_: Exception) {
        setError()
    } finally {
        clearJob()
    }

    private fun isWanted() = !viewModel.cleared && (uri in viewModel.photos || viewModel.viewingPhotos.any { it.first == uri.toString() })

    private fun setError() {
        if (isWanted()) viewModel.galleryPreviewErrors = viewModel.galleryPreviewErrors + (uri to "原照片可能已移走，或访问权限已失效。")
    }

    private suspend fun clearJob() {
        // The identity check stops an older finished job from removing a newer job for the same
        // URI.
        if (viewModel.galleryPreviewJobs[uri] === currentCoroutineContext()[Job]) viewModel.galleryPreviewJobs.remove(uri)
    }
}
