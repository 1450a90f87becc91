/*
 * Runs one export action as a staged job, updating the view model's stage text and progress as it
 * goes. The preparation step and the progress-id lookup run on the engine dispatcher. A sampler
 * coroutine then polls progress while the action runs, and the job ends at 100 with a short pause.
 * Failures become either a cancel message or a fail message, and coroutine cancellation is passed
 * on. The restore step always runs last.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.SpkException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.exportActionBody(
    viewModel: EditorViewModel,
    label: String,
    action: suspend (EngineClient, EditorParams, Long, Long, ExportOptions) -> Unit,
    client: EngineClient,
    editParams: EditorParams,
    photo: Long,
    revision: Long,
    options: ExportOptions,
    uri: Uri?,
    maxLongEdge: Int,
    outputColorSpace: String,
    previewPixels: FloatArray?,
    interruptedPreview: EditorViewModel.InterruptedPreview,
    previewWidth: Int,
    previewHeight: Int,
    previewInputSpace: String,
) {
    // Declared outside both try blocks so the finally block can pass the sampler job to the
    // restore step; it is still null if a failure happens before launch.
    var sampler: Job? = null
    try {
        try {
            viewModel.renderStage = "读取原片"
            withContext(viewModel.engineDispatcher) {
                viewModel.runExportStep(
                    uri,
                    client,
                    editParams,
                    maxLongEdge,
                    outputColorSpace,
                    options
                )
            }
            // Checked between steps so that a cancel requested during preparation is noticed
            // before the progress id is fetched and the action starts.
            viewModel.checkExportCancellation()
            viewModel.renderProgress = 8f
            viewModel.renderStage = "正在$label"
            // The id is fetched before the sampler is launched because the polling loop needs it.
            val progressId = withContext(viewModel.engineDispatcher) { PreviousProgressIdAction(client).run() }
            // Progress is polled on the IO pool while the export action runs.
            sampler = launch(Dispatchers.IO) {
                viewModel.pollExportProgress(this, client, progressId)
            }
            action(client, editParams, photo, revision, options)
            viewModel.checkExportCancellation()
            viewModel.renderProgress = 100f
            viewModel.renderStage = "$label 完成"
            // Holds the finished stage on screen for 250 ms before the finally block restores the
            // preview.
            delay(250)
        } catch (e: EditorViewModel.ExportCancelled) {
            viewModel.append("$label 已取消")
        } catch (e: CancellationException) {
            // Rethrown so the catch-all Exception branch below cannot swallow coroutine
            // cancellation; the finally block still runs.
            throw e
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own branch.
            viewModel.fail("$label 内存不足，请选择较小尺寸后重试")
        } catch (e: SpkException) {
            // The engine error counts as a cancel if a cancel was requested or if its message
            // contains "cancel" in any case, such as "Cancelled by user".
            if (viewModel.exportCancelRequested || e.message?.contains("cancel", ignoreCase = true) == true) {
                viewModel.append("$label 已取消")
            } else {
                viewModel.fail("SpkException: ${e.message}")
            }
        } catch (e: Exception) {
            // After a cancel request, any other exception is reported as a cancel rather than as a
            // failure.
            if (viewModel.exportCancelRequested) {
                viewModel.append("$label 已取消")
            } else {
                viewModel.fail("${e::class.simpleName}: ${e.message}")
            }
        }
    } finally {
        // The preview is restored even when the export was cancelled.
        withContext(NonCancellable) {
            RestorePreviewAction(
                sampler,
                previewPixels,
                photo,
                viewModel,
                interruptedPreview,
                client,
                previewWidth,
                previewHeight,
                editParams,
                previewInputSpace,
            ).run()
        }
    }
}
