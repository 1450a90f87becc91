package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every input of one export action, including the preview state, so they reach
 * exportActionBody unchanged. Only execute uses them.
 */
internal class ExportActionTask(
    private val viewModel: EditorViewModel,
    private val label: String,
    private val action: suspend (
        EngineClient,
        EditorParams,
        Long,
        Long,
        ExportOptions,
    ) -> Unit,
    private val engine: EngineClient,
    private val editParams: EditorParams,
    private val photo: Long,
    private val revision: Long,
    private val options: ExportOptions,
    private val uri: Uri?,
    private val maxLongEdge: Int,
    private val outputColorSpace: String,
    private val previewPixels: FloatArray?,
    private val interruptedPreview: EditorViewModel.InterruptedPreview,
    private val previewWidth: Int,
    private val previewHeight: Int,
    private val previewInputSpace: String,
) {
    // Queues the export work on the engine task queue, handing it the calling scope.
    suspend fun CoroutineScope.execute() {
        // Each call runs exportActionBody with the stored values. The receiver scope is
        // passed in as an argument, so the work runs against the caller's scope.
        viewModel.engineTasks.run("export-action") { exportActionBody(
            viewModel,
            label,
            action,
            engine,
            editParams,
            photo,
            revision,
            options,
            uri,
            maxLongEdge,
            outputColorSpace,
            previewPixels,
            interruptedPreview,
            previewWidth,
            previewHeight,
            previewInputSpace,
        ) }
    }
}
