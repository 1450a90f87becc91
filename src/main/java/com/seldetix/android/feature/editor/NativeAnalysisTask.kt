/*
 * Runs one native analysis query on the engine for a photo and passes the parsed JSON result to
 * applyResult. Inside the engine task it sends the snapshot's parameter delta, sized by width and
 * height, and then runs query. The result is used only if the photo, URI, export flags and
 * committed edits still match. Errors are reported only for the current photo, and cancellation is
 * rethrown.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class NativeAnalysisTask(
    private val viewModel: EditorViewModel,
    private val kind: String,
    private val photo: Long,
    private val uri: Uri?,
    private val snapshot: EditSnapshot,
    private val applyResult: (JSONObject) -> Unit,
    private val target: EngineClient,
    private val width: Int,
    private val height: Int,
    private val query: (EngineClient) -> String,
) {
    suspend fun CoroutineScope.execute() {
        try {
            val result =
                viewModel.engineTasks.onEngine(kind) {
                    // Skip the query when another photo has been opened meanwhile.
                    if (photo != viewModel.photoGeneration || uri != viewModel.currentUri) {
                        return@onEngine null
                    }
                    // The parameters are sent before the query, so the query works on the
                    // snapshot's edits.
                    target.setChangedParams(
                        snapshot.toParams().deltaJson(width, height))
                    query(target)
                } ?: return
            // Drop the result if the photo, export state or committed edits changed in the meantime.
            if (
                photo != viewModel.photoGeneration ||
                uri != viewModel.currentUri ||
                viewModel.isExporting ||
                viewModel.isBatchExporting ||
                snapshot != EditSnapshot.capture(viewModel.committedParams())
            ) {
                return
            }
            applyResult(JSONObject(result))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (photo == viewModel.photoGeneration && uri == viewModel.currentUri) {
                viewModel.fail("${error::class.simpleName}: ${error.message}")
            }
        } finally {
            // Clearing busy in finally covers success, dropped results and failures, but a newer
            // photo's flag is left alone.
            if (photo == viewModel.photoGeneration && uri == viewModel.currentUri) {
                viewModel.busy = false
            }
        }
    }
}
