/*
 * Renders one queued preview frame on the engine's task queue, dropping it whenever the view
 * model's photo or render generation has moved past the frame's. Only a frame that is still
 * current may mark a photo as loaded, log its timing, report an error or clear the busy flag, so a
 * newer render keeps control of that state.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.EngineClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.renderFrameOnEngine(
    frame: EditorViewModel.PendingFrame,
    targetEngine: EngineClient,
    editParams: EditorParams,
) {
    try {
        engineTasks.onEngine {
            // Drop frames superseded by a newer photo or edit revision.
            if (frame.photo != photoGeneration || frame.revision != renderGeneration) return@onEngine
            targetEngine.open(
                frame.pixels,
                frame.width,
                frame.height,
                3,
                editParams.openJson(frame.width, frame.height, inputColorSpace = frame.inputColorSpace),
            )
            // Opening can take a while, so the generations are checked again before the render
            // starts.
            if (frame.photo != photoGeneration || frame.revision != renderGeneration) return@onEngine
            val result = targetEngine.render("live")
            updateResult(
                result = result,
                photo = frame.photo,
                revision = frame.revision,
                editParams = editParams,
            )
            withContext(Dispatchers.Main.immediate) {
                // The result may arrive after a newer edit, so the check is repeated on the main
                // thread.
                if (frame.photo == photoGeneration && frame.revision == renderGeneration) {
                    hasPhoto = true
                    append("渲染: ${result.width}×${result.height}  ${result.elapsedMs}ms")
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that it reaches the caller instead of being reported as an
        // error.
        throw cancelled
    } catch (error: Exception) {
        // Errors from superseded frames are dropped silently.
        if (frame.photo == photoGeneration && frame.revision == renderGeneration) {
            fail("${error::class.simpleName}: ${error.message}")
        }
    } finally {
        // A stale frame leaves busy set, because a newer frame still owns it.
        if (frame.photo == photoGeneration && frame.revision == renderGeneration) busy = false
    }
}
