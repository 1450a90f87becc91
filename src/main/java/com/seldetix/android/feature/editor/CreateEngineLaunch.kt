/*
 * Builds the engine client inside an engine task, then on the main dispatcher installs it and
 * either renders the waiting frame or clears busy. A client made after the view model was cleared
 * is closed and never installed.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Off-main engine creation. Then renders whatever is pending, else clears
 *  `busy` unless a photo load is still running. */
internal class CreateEngineLaunch(
    private val viewModel: EditorViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.engineTasks.onEngine {
            try {
                val created = EngineClient.create(viewModel.app)
                // Checked after create returns, so a clear that happened during creation is still
                // caught.
                if (viewModel.cleared) { created.close(); return@onEngine }
                // immediate skips the redispatch when the caller is already on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    viewModel.engine = created
                    viewModel.append("引擎创建成功 · ${EngineClient.buildInfo()}")
                    val frame = viewModel.pendingFrame
                    // Nulled right after reading, so the frame is consumed here and not rendered
                    // again from this field.
                    viewModel.pendingFrame = null
                    if (frame != null) {
                        viewModel.renderFrame(created, frame)
                    } else if (viewModel.photoLoadJob?.isActive != true) {
                        // `!= true` treats a null photoLoadJob as not running, so busy clears when
                        // no load was ever started.
                        viewModel.busy = false
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported through fail as an engine error.
                throw e
            } catch (e: Exception) {
                viewModel.fail("${e::class.simpleName}: ${e.message}")
                // busy is cleared on failure too, so the UI is not left waiting on an engine that
                // never arrived.
                viewModel.busy = false
            }
        }
    }
}
