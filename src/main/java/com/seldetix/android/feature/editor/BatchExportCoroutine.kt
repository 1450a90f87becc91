/*
 * Exports a list of photos one after another and reports progress to the editor's UI. Each photo's
 * edit snapshot is settled before any file is written: its saved edit, else smart-develop params,
 * else default params. Each photo then goes through PhotoExportPipeline, and stage, progress and
 * result updates are posted on the main dispatcher. Cancellation, out-of-memory, engine errors and
 * other failures each get their own report. A non-cancellable cleanup then reopens the preview if
 * the pipeline released it, and always calls batchExportFinish.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.R
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.export.PhotoExportPipeline
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.SpkException
import com.seldetix.android.engine.host.RenderHostLease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun EditorViewModel.runBatchExport(
    batchPhotos: List<Uri>,
    options: ExportOptions,
    engine: EngineClient,
    activeParams: EditorParams,
    batchEdits: Map<Uri, EditSnapshot?>,
    batchSmartStyle: SmartDevelopStyle,
    batchAutoDevelop: Boolean,
    hostLease: RenderHostLease,
    interruptedPreview: EditorViewModel.InterruptedPreview,
) {
    // One timestamp serves the whole batch, and the index is added to it, so photo 0 and photo 1
    // of one run save as "<stamp>-0" and "<stamp>-1".
    val stamp = System.currentTimeMillis()
    var exported = 0
    // This is set only inside the pipeline's release callback, and the finally block reopens the
    // preview only when it is true.
    var previewReleased = false
    try {
        // A photo whose batchEdits entry is missing or null falls back to ensureSmartParams, then
        // to EditorParams(). The LinkedHashMap keeps the batch order.
        val snapshots = LinkedHashMap<Uri, EditSnapshot>()
        batchPhotos.forEach { uri ->
            val snapshot = batchEdits[uri]
                ?: EditSnapshot.capture(ensureSmartParams(uri, batchSmartStyle, batchAutoDevelop) ?: EditorParams())
            snapshots[uri] = snapshot
        }
        for ((index, uri) in batchPhotos.withIndex()) {
            // Cancellation is checked once per photo, before any work on it starts.
            checkExportCancellation()
            isExportCommitCompleted = false
            withContext(Dispatchers.Main.immediate) {
                batchExportStageUpdate(index, batchPhotos)
            }
            val p = snapshots.getValue(uri).toParams()
            // A snapshot with any unreadable section stops the whole batch through the generic
            // Exception handler. Photos already written stay written.
            if (p.unreadableColorWheels != null) {
                throw IllegalStateException(app.getString(R.string.wheels_unsupported))
            }
            if (p.unreadableChannelMixer != null) {
                throw IllegalStateException(app.getString(R.string.mixer_unsupported))
            }
            if (p.unreadableColorAdjustments != null) {
                throw IllegalStateException(app.getString(R.string.color_unsupported))
            }
            if (p.unreadableToneCurves != null) {
                throw IllegalStateException(app.getString(R.string.curve_unsupported))
            }
            val entry = PhotoExportPipeline(app).write(
                uri,
                queryDisplayName(uri) ?: "photo",
                snapshots.getValue(uri),
                options,
                { BatchExportOutputCheck(this@runBatchExport)() },
                {
                    // The flag is set before the restore runs, so the preview is still reopened
                    // later even if the restore throws.
                    previewReleased = true
                    BatchExportOutputRestore(this@runBatchExport, engine, Ref.BooleanRef())()
                },
                { stage, _ ->
                    renderStage = "第 ${index + 1}/${batchPhotos.size} 张：${exportStageLabel(stage)}"
                },
                { rendered, metadata, task ->
                    activeExportTask = task
                    // The task is stored so the save can reach it, and it is cleared once write
                    // returns.
                    saveNativeResult(rendered, "$stamp-$index", p, options, metadata)
                },
            )
            activeExportTask = null
            val result = "${entry.width}×${entry.height}"
            // The count covers only photos whose write returned an entry.
            exported++
            withContext(Dispatchers.Main.immediate) {
                batchExportProgress(Ref.IntRef().also { it.element = exported }, batchPhotos, result, entry.path)
            }
        }
        // This is reached only after every photo in the list has been exported.
        withContext(Dispatchers.Main.immediate) { batchExportComplete(Ref.IntRef().also { it.element = exported }) }
    } catch (e: EditorViewModel.ExportCancelled) {
        withContext(Dispatchers.Main.immediate) { batchExportCancelled() }
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error rather than an Exception, so the generic handler below
        // would not catch it.
        withContext(Dispatchers.Main.immediate) { batchExportOutOfMemory() }
    } catch (e: SpkException) {
        withContext(Dispatchers.Main.immediate) { batchExportSpkFailure(e) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main.immediate) { batchExportFailure(e) }
    } finally {
        activeExportTask = null
        // Runs without cancellation, so a cancelled batch still takes the host back, reopens the
        // preview and finishes.
        withContext(NonCancellable) {
            // Reopen the preview if the export released it.
            previewLinear?.takeIf { previewReleased }?.let { linear ->
                try {
                    // The lease's device is released, the params are restored on main, and the
                    // engine is reopened at preview size. A failure here is reported separately
                    // and does not skip batchExportFinish.
                    hostLease.batchExportReleaseDevice()
                    withContext(Dispatchers.Main.immediate) { batchExportRestoreParams(activeParams) }
                    engine.open(
                        linear,
                        previewW,
                        previewH,
                        3,
                        activeParams.openJson(previewW, previewH, inputColorSpace = previewInputColorSpace),
                    )
                } catch (e: OutOfMemoryError) {
                    withContext(Dispatchers.Main.immediate) { batchExportRestoreOutOfMemory() }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main.immediate) { batchExportRestoreFailure(e) }
                }
            }
            withContext(Dispatchers.Main.immediate) {
                // This runs on every exit path: completion, failure or cancellation.
                batchExportFinish(interruptedPreview)
            }
        }
    }
}
