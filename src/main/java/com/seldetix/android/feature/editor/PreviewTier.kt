/*
 * Renders a preview on the engine dispatcher, then checks for export cancellation, publishes the
 * result with its revision and parameters, and logs its size and timing.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.previewTier(client: EngineClient, params: EditorParams, revision: Long, photo: Long, options: ExportOptions, outputCs: String) {
    val result = withContext(engineDispatcher) { previewTierResult(client) }
    // Checked after the render returns and before updateResult publishes it.
    checkExportCancellation()
    updateResult(result, outputCs, photo = photo, revision = revision, editParams = params)
    append("高清预览: ${result.width}×${result.height}  ${result.elapsedMs}ms")
}
