/*
 * Wraps one batch export as a suspend function of a scope that, when invoked, queues a single
 * engine task labelled "batch-export" which calls runBatchExport with the values fixed at
 * construction. The scope argument is unused. Because every input is a constructor val, later
 * changes to the view model's shared batch state do not reach the running export.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.host.RenderHostLease
import kotlinx.coroutines.CoroutineScope

/** Off-UI batch encode: the work runs inside one queued engine task.
 *  The UI-shared state (`batch*`) was captured into `val`s at enqueue. */
internal class BatchExportJob(
    private val viewModel: EditorViewModel,
    private val batchPhotos: List<Uri>,
    private val options: ExportOptions,
    private val engine: EngineClient,
    private val activeParams: EditorParams,
    private val batchEdits: Map<Uri, EditSnapshot?>,
    private val batchSmartStyle: SmartDevelopStyle,
    private val batchAutoDevelop: Boolean,
    private val hostLease: RenderHostLease,
    private val interruptedPreview: EditorViewModel.InterruptedPreview,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The nine captured values go in positionally, so their order here must follow
        // runBatchExport's parameter list; swapping two same-typed ones would not fail to compile.
        viewModel.engineTasks.onEngine("batch-export", block = { viewModel.runBatchExport(
            batchPhotos,
            options,
            engine,
            activeParams,
            batchEdits,
            batchSmartStyle,
            batchAutoDevelop,
            hostLease,
            interruptedPreview,
        ) })
    }
}
