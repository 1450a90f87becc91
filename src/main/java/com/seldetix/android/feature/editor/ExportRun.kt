package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.host.RenderHostLease
import kotlinx.coroutines.CoroutineScope

/** Runs one export task on the engine task queue. */
internal suspend fun EditorViewModel.runExport(
    scope: CoroutineScope,
    uri: Uri,
    exportParams: EditorParams,
    options: ExportOptions,
    interruptedPreview: EditorViewModel.InterruptedPreview?,
    client: EngineClient,
    hostLease: RenderHostLease,
) {
    // The export body runs as an engine task labelled "export", not directly in the calling
    // coroutine.
    engineTasks.run("export") {
        exportTaskBody(uri, exportParams, options, scope, interruptedPreview, client, hostLease)
    }
}
