/*
 * Exports a table project by turning each session input into a bitmap, staging it, and then
 * publishing the composed output. Inputs without params are loaded directly. Inputs with params
 * are rendered at an edge enlarged to offset their crop, either from a disk cache lease or through
 * the engine. Setup, caching, staging and publishing run on IO, engine rendering runs on the
 * model's engine dispatcher, and the final callback runs on Main. Cleanup always closes the
 * session, restores the active preview when the engine source was replaced, and reports the
 * result.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.R
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.cache.RenderDiskCache
import com.seldetix.android.data.export.TableExportSession
import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

/**
 * Holds the active image Uri and params so the preview can be put back after inputs have replaced
 * the engine source.
 */
internal class ExportTableProjectJob(
    private val model: EditorViewModel,
    private val request: TableExportRequest,
    private val correctLens: Boolean,
    private val client: EngineClient,
    private val activeUri: Uri?,
    private val activeParams: EditorParams,
    private val onFinished: (Result<String>) -> Unit,
    private val interrupted: EditorViewModel.InterruptedPreview?,
) {
    suspend fun run() {
        // Setup fills this holder, so the finally block can close any session it managed to create
        // even if a later step fails.
        val createdSession = Ref.ObjectRef<TableExportSession?>()
        // Set once an input has been loaded into the engine, so the active image must be restored afterwards.
        var engineSourceReplaced = false
        // Stays null when the job is cancelled, and finishTableExport then receives null.
        var result: Result<String>? = null
        try {
            withContext(Dispatchers.IO) {
                model.tableProjectSetup(createdSession, request)
            }
            val session = requireNotNull(createdSession.element)
            for ((index, input) in session.inputs.withIndex()) {
                model.checkExportCancellation()
                model.renderStage = model.app.getString(R.string.table_output_rendering, index + 1, session.inputs.size)
                // Rendering fills progress from 0 to 80 and composing continues at 85; for
                // example, with 4 inputs, index 2 starts at 40.
                model.renderProgress = index * 80f / session.inputs.size
                // Whichever path fills this holder, the bitmap is recycled after staging or on
                // failure.
                val bitmap = Ref.ObjectRef<Bitmap?>()
                try {
                    when (val inputParams = input.params) {
                        null -> withContext(Dispatchers.IO) { model.tableInputBitmap(bitmap, input) }
                        else -> {
                            val params = inputParams.toParams()
                            // Scale is the smaller of the crop width and height fractions,
                            // defaulting to 1.0 when a key is absent and floored at 0.01.
                            val scale = JSONObject(
                                params.openJson(
                                    input.evidence.width.coerceAtLeast(1),
                                    input.evidence.height.coerceAtLeast(1),
                                ),
                            ).let { json ->
                                minOf(
                                    json.optDouble("geometry_crop_w", 1.0),
                                    json.optDouble("geometry_crop_h", 1.0),
                                ).coerceAtLeast(0.01)
                            }
                            // The edge is enlarged so the cropped result still reaches the
                            // requested size; for example, 2000 / 0.5 gives 4000. An edge above
                            // MAX_INPUT_EDGE fails the whole export through the Exception handler.
                            val engineEdge = ceil(input.requestedEdge / scale).toInt().coerceAtLeast(1)
                            if (engineEdge > TableExportSession.MAX_INPUT_EDGE) error("TABLE_EXPORT_CAPACITY")
                            val exportOptions = ExportOptions("PNG", engineEdge, "sRGB", 100, false, false, correctLens)
                            val inputUri = Uri.parse(input.source.uri)
                            // May be null, and the same value is passed to both the lease lookup
                            // and the render.
                            val cacheRequest: ExportRenderCache.Request? = withContext(Dispatchers.IO) {
                                exportTableCacheRequest(model, inputUri, params, exportOptions)
                            }
                            val lease = Ref.ObjectRef<RenderDiskCache.Lease?>()
                            try {
                                withContext(Dispatchers.IO) { model.tableRenderLease(lease, cacheRequest) }
                                val cachedLease = lease.element
                                // A lease means a cached render exists, so the engine is skipped
                                // and the source is not replaced.
                                if (cachedLease != null) {
                                    withContext(Dispatchers.IO) {
                                        exportTableConvertCached(cachedLease, bitmap, model, params)
                                    }
                                } else {
                                    withContext(model.engineDispatcher) {
                                        // Set before rendering, so that a render failing midway
                                        // still triggers the preview restore.
                                        engineSourceReplaced = true
                                        exportTableRender(
                                            model,
                                            Ref.BooleanRef(),
                                            client,
                                            inputUri,
                                            params,
                                            engineEdge,
                                            exportOptions,
                                            cacheRequest,
                                            bitmap,
                                        )
                                    }
                                }
                            } finally {
                                lease.element?.close()
                            }
                        }
                    }
                    withContext(Dispatchers.IO) { exportTableStage(session, input, bitmap) }
                } finally {
                    bitmap.element?.recycle()
                }
            }
            model.renderProgress = 85f
            model.renderStage = model.app.getString(R.string.table_output_composing)
            val path = withContext(Dispatchers.IO) { model.publishTableExport(session) }
            result = Result.success(path)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            result = Result.failure(error)
        } catch (error: OutOfMemoryError) {
            result = Result.failure(error)
        } finally {
            // NonCancellable lets this cleanup run even when the coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { exportTableCloseSession(createdSession) }
            // The restore is skipped when no input was rendered by the engine or when the model
            // has been cleared.
            if (engineSourceReplaced && !model.cleared) {
                withContext(NonCancellable + model.engineDispatcher) {
                    model.restorePreviewSession(client, activeUri, activeParams)
                }
            }
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                model.finishTableExport(result, onFinished, interrupted)
            }
        }
    }

}
