/*
 * Restores the editor preview after an interrupted operation. It first cancels and waits for any
 * running progress job, then reopens the preview source on the engine dispatcher, but only when
 * preview pixels exist and the photo still matches the view model's generation. Out-of-memory and
 * other exceptions go to the view model's fail method, while cancellation is rethrown. Whatever
 * happens, the finally block resets render and export state and resumes the interrupted preview.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.EngineClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

internal class RestorePreviewAction(
    private val progressJob: Job?,
    private val previewPixels: FloatArray?,
    private val photo: Long,
    private val viewModel: EditorViewModel,
    private val interruptedPreview: EditorViewModel.InterruptedPreview,
    private val engineClient: EngineClient,
    private val previewWidth: Int,
    private val previewHeight: Int,
    private val editParams: EditorParams,
    private val previewInputSpace: String
) {
    suspend fun run() {
        try {
            // cancelAndJoin suspends until the job has completed, so the preview source is
            // reopened only after it stops; a null job is skipped.
            progressJob?.cancelAndJoin()
            if (previewPixels != null && photo == viewModel.photoGeneration) {
                viewModel.renderStage = "\u6062\u590d\u7f16\u8f91\u9884\u89c8"
                withContext(viewModel.engineDispatcher) {
                    openPreviewSource(
                        client = engineClient,
                        previewPixels = previewPixels,
                        previewWidth = previewWidth,
                        previewHeight = previewHeight,
                        editParams = editParams,
                        previewInputSpace = previewInputSpace
                    )
                }
            }
        } catch (oom: OutOfMemoryError) {
            viewModel.fail("\u6062\u590d\u7f16\u8f91\u4f1a\u8bdd\u65f6\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5f53\u524d\u7167\u7247")
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught and reported
            // as a failure by the generic Exception handler below.
            throw cancellation
        } catch (error: Exception) {
            viewModel.fail("\u6062\u590d\u7f16\u8f91\u9884\u89c8\u5931\u8d25: ${error.message}")
        } finally {
            viewModel.renderProgress = null
            viewModel.renderStage = ""
            viewModel.exportCancelRequested = false
            viewModel.isExportCommitCompleted = false
            viewModel.isExporting = false
            viewModel.resumePreview(interruptedPreview)
        }
    }
}
