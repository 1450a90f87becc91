/*
 * Queues a table export on the engine task queue under the "export" name, where an
 * ExportTableProjectJob runs with the request, lens-correction flag, engine client, active photo
 * and parameters, completion callback and any interrupted preview.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.engine.EngineClient

/**
 * Run the table export as an "export" task on the engine task queue.
 */
internal suspend fun EditorViewModel.runTableExport(
    request: TableExportRequest,
    correctLens: Boolean,
    client: EngineClient,
    activeUri: Uri?,
    activeParams: EditorParams,
    onFinished: (Result<String>) -> Unit,
    interruptedPreview: EditorViewModel.InterruptedPreview?,
) {
    engineTasks.run("export") {
        ExportTableProjectJob(this, request, correctLens, client, activeUri, activeParams, onFinished, interruptedPreview).run()
    }
}
