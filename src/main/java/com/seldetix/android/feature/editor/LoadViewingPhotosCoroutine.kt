/*
 * Imports viewing photos one at a time under a mutex so overlapping requests don't interleave.
 * Each photo is decoded on the IO dispatcher, and new URI/bitmap pairs are appended while the
 * total and completed counts are updated. The finally block lowers the request counter even on
 * cancellation or failure.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Loads requested viewing photos, skipping duplicate URIs and reporting progress. */
internal class LoadViewingPhotosCoroutine(
    private val viewModel: EditorViewModel,
    private val uris: List<Uri>,
) {
    suspend operator fun invoke() {
        try {
        viewModel.viewingImportMutex.withLock {
            val known = viewModel.viewingPhotos.map { it.first }.toSet()
            // Repeats within the request and URIs already loaded are dropped, compared as strings;
            // for example, [a, a, b] with a loaded leaves [b].
            val pending = uris.distinct().filter { it.toString() !in known }
            viewModel.viewingImportTotal = pending.size
            viewModel.viewingImportCompleted = 0
            var failed = 0
            for (uri in pending) {
                val bmp: Bitmap? = try {
                    withContext(Dispatchers.IO) { EditorViewModelLoadViewingPhotosBitmap(viewModel, uri)() }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it ends the loop instead of being counted as a
                    // failed photo.
                    throw error
                } catch (error: Exception) {
                    failed++
                    null
                }
                if (bmp != null) {
                    // A bitmap is recycled rather than kept if the view model is cleared or the
                    // URI is already present.
                    if (viewModel.cleared) bmp.recycle()
                    else if (viewModel.viewingPhotos.any { it.first == uri.toString() }) bmp.recycle()
                    else viewModel.viewingPhotos = viewModel.viewingPhotos + (uri.toString() to bmp)
                }
                // The completed count also advances for failures, so it reaches the total.
                viewModel.viewingImportCompleted++
            }
            if (failed > 0) viewModel.toast("有 ${failed} 张照片无法读取，请重新选择")
        }
        } finally {
            viewModel.viewingImportRequests--
        }
    }
}
