/*
 * Decodes a RAW photo into the editor view model and then logs the white balance in use, either
 * custom kelvin and tint or as-shot. Cancellation is rethrown, and other errors are reported on
 * the main thread only while this photo is still current.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class CameraWbDecodeTask(
    private val photo: Long,
    private val viewModel: EditorViewModel,
    private val uri: Uri,
    private val editParams: EditorParams,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A changed generation means another photo was opened after this task was created, so
        // decoding is skipped.
        if (photo != viewModel.photoGeneration) return
        try {
            viewModel.decodeRawAndOpen(uri, photo, editParams)
            viewModel.append("RAW 白平衡: ${
                    if (viewModel.params.cameraWbCustom) "${viewModel.params.cameraWbKelvin.toInt()}K / tint ${viewModel.params.cameraWbTint.toInt()}" else "as-shot"
                }")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Report the failure on the main thread, only if the photo is still current.
            withContext(Dispatchers.Main.immediate) {
                if (photo == viewModel.photoGeneration)
                    viewModel.fail("${error::class.simpleName}: ${error.message}")
            }
        }
    }
}
