package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Digital intermediate export: render on the engine dispatcher, then write a DI TIFF. */
internal suspend fun EditorViewModel.exportDi(
    client: EngineClient,
    params: EditorParams,
    photo: Long,
    revision: Long,
    options: ExportOptions,
) {
    // The render runs before the try, so a failed render leaves no frame for the finally to close.
    val result = withContext(engineDispatcher) { client.renderDigitalIntermediate() }
    try {
        // Checked after rendering, so a cancellation stops the export before the TIFF write; the
        // finally still closes the frame.
        checkExportCancellation()
        renderProgress = 96f
        renderStage = "写入 DI TIFF"
        val uri = withContext(Dispatchers.IO) {
            saveDiTiff(result, System.currentTimeMillis().toString(), options)
        }
        append("DI 导出: ${result.width}×${result.height} → $uri")
        toast("DI 已导出")
    } finally {
        // Close the native frame on every path, including failures and cancellation.
        result.close()
    }
}
