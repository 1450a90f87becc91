/*
 * Runs the editor's live preview render, repeating until no newer render request has arrived
 * during a pass. Each pass snapshots the current params, bumps renderGeneration and queues engine
 * work through engineTasks.onEngine. That work sends the param delta, saves the edit on the main
 * thread, renders and publishes the result. It drops its result when the photo or render
 * generation has moved on. The loop ends early when no photo is loaded or an export is running.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.engine.EngineClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.renderLoop(
    immediate: Boolean,
    client: EngineClient,
) {
    // Unless immediate, waits 16 ms first, so requests arriving during the wait are served by the
    // same pass.
    if (!immediate) delay(16)
    while (true) {
        // Checked on every pass, so a repeat pass also stops once an export starts.
        if (!hasPhoto || isExporting || isBatchExporting) return
        val request = renderRequest
        // Bumping the generation makes any earlier queued or running pass stale, because the
        // engine block compares its captured value against this field.
        renderGeneration += 1
        val generation = renderGeneration
        pendingPreview = null
        val photo = photoGeneration
        val uri = currentUri
        // Captured here so this pass renders and reports this exact state even if params change
        // while it waits for the engine.
        val paramsSnapshot = EditSnapshot.capture(params)
        val editParams = paramsSnapshot.toParams()
        val delta = editParams.deltaJson(previewW, previewH)
        stockPreviewJob?.cancel()
        gradeJob?.cancel()
        gradeGeneration += 1
        engineTasks.onEngine {
            // A newer photo or render request makes this render stale.
            if (photo != photoGeneration || generation != renderGeneration) {
                return@onEngine
            }
            try {
                client.setChangedParams(delta)
                withContext(Dispatchers.Main.immediate) {
                    saveEdit(photo, generation, uri)
                }
                val result = client.render("live")
                // Checked again because render suspends, and a newer request or photo may have
                // arrived meanwhile; the stale result is discarded.
                if (photo != photoGeneration || generation != renderGeneration) {
                    return@onEngine
                }
                withContext(Dispatchers.Main.immediate) {
                    cancelStockPreviewJob()
                }
                updateResult(
                    result,
                    photo = photo,
                    revision = generation,
                    editParams = editParams,
                    requestId = request,
                )
                append(
                    "render: ${result.width}×${result.height}  " +
                        "${result.elapsedMs}ms  reprint=${result.reprint}"
                )
            } catch (error: CancellationException) {
                // Rethrown so the generic Exception handler below never reports cancellation as a
                // render error.
                throw error
            } catch (error: OutOfMemoryError) {
                withContext(Dispatchers.Main.immediate) {
                    reportRenderMemoryFailure(photo, generation)
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main.immediate) {
                    reportRenderError(photo, generation, error)
                }
            }
        }
        // Render again if another request arrived while this one was running.
        if (request == renderRequest) return
        // Debounces before the next pass, as at the start.
        if (!immediate) delay(16)
    }
}
