/*
 * Decodes a thumbnail for one URI with decodeSampled at 200 on the IO dispatcher, then stores it.
 * Errors other than cancellation are swallowed, and in every case the job entry is cleared.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal class EditorViewModelLoadThumbnailRequest(
    private val viewModel: EditorViewModel,
    private val uri: Uri
) {
    @JvmName("loadThumbnail")
    suspend operator fun invoke() = try {
        val thumbnail = withContext(Dispatchers.IO) { viewModel.decodeSampled(uri, 200) }
        // The thumbnail is stored only if the URI is still a photo and has no thumbnail yet;
        // otherwise it is recycled.
        if (uri in viewModel.photos && uri !in viewModel.thumbnails) viewModel.thumbnails = viewModel.thumbnails + (uri to thumbnail) else thumbnail.recycle()
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        // Thumbnail failures are ignored.
    } finally {
        clearJob()
    }

    private suspend fun clearJob() {
        // The entry is removed only while it still holds this coroutine's job.
        if (viewModel.thumbnailJobs[uri] === currentCoroutineContext()[Job]) viewModel.thumbnailJobs.remove(uri)
    }
}
