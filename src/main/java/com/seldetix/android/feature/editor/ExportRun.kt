/*
 * Runs one single-photo export as a task on the engine queue. PhotoExportPipeline gets the edit
 * snapshot, a cancellation check, an engine-dispatcher hook and two callbacks: one for progress,
 * and one that records the active task and saves the result. needsRestore is a shared reference
 * handed to that hook and read only in the finally block. There it decides whether the host lease
 * releases the render device and whether previewLinear goes to RestorePreviewAction, all under
 * NonCancellable so the preview reopens even after cancellation.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.host.RenderHostLease
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.data.export.PhotoExportPipeline
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs one export task on the engine task queue. */
internal suspend fun EditorViewModel.runExport(
    scope: CoroutineScope,
    uri: Uri,
    exportParams: EditorParams,
    options: ExportOptions,
    interruptedPreview: EditorViewModel.InterruptedPreview,
    client: EngineClient,
    hostLease: RenderHostLease,
) {
    engineTasks.run("export") {
        exportTaskBody(uri, exportParams, options, scope, interruptedPreview, client, hostLease)
    }
}

/**
 * One single-photo export through the render host: the preview engine is parked before the host
 * renders, and the preview session is reopened afterwards.
 */
private suspend fun EditorViewModel.exportTaskBody(
    uri: Uri,
    exportParams: EditorParams,
    options: ExportOptions,
    scope: CoroutineScope,
    interruptedPreview: EditorViewModel.InterruptedPreview,
    client: EngineClient,
    hostLease: RenderHostLease,
) {
    // Captured at task start so the restore step targets the photo generation the export began
    // with.
    val photo = photoGeneration
    val needsRestore = Ref.BooleanRef()
    try {
        try {
            val output = PhotoExportPipeline(app).write(
                uri,
                queryDisplayName(uri) ?: "photo",
                EditSnapshot.capture(exportParams),
                options,
                ExportCancellationCheck(this),
                ExportOnEngineDispatcher(this, needsRestore, client),
                { stage, percent ->
                    renderStage = exportStageLabel(stage)
                    // maxOf keeps progress from going backwards, and null counts as 0: after 40, a
                    // report of 8 leaves 40.
                    renderProgress = maxOf(renderProgress ?: 0f, percent)
                },
                { rendered, metadata, task ->
                    activeExportTask = task
                    saveNativeResult(rendered, System.currentTimeMillis().toString(), exportParams, options, metadata)
                },
            )
            renderProgress = 100f
            renderStage = "导出 完成"
            append("导出: ${output.width}×${output.height} → ${output.path}")
            toast("已保存 ${output.path}")
        } catch (e: EditorViewModel.ExportCancelled) {
            append("导出 已取消")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the Exception branch below.
            throw e
        } catch (e: OutOfMemoryError) {
            fail("导出内存不足，请关闭其他应用或选择较小导出尺寸")
        } catch (e: Exception) {
            // A failure after a cancel request is logged as a cancellation, not an error.
            if (exportCancelRequested) append("导出 已取消") else fail("${e::class.simpleName}: ${e.message}")
        }
    } finally {
        // Clears the task set by the save callback on every path.
        activeExportTask = null
        withContext(NonCancellable) {
            // The host gives the render device back before the parked preview session reopens.
            if (needsRestore.element) {
                // A failed release is reported but not thrown, so the preview restore still runs.
                runCatching { ReleaseRenderDevice(hostLease)(scope) }
                    .onFailure { fail("${it::class.simpleName}: ${it.message}") }
            }
            RestorePreviewAction(
                null, previewLinear?.takeIf { needsRestore.element }, photo, this@exportTaskBody,
                interruptedPreview, client, previewW, previewH, exportParams, previewInputColorSpace,
            ).run()
        }
    }
}
