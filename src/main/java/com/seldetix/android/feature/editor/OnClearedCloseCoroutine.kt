package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient

/** Closes the engine client on the engine task queue. */
internal class OnClearedCloseCoroutine(
    private val viewModel: EditorViewModel,
    private val client: EngineClient,
) {
    suspend operator fun invoke() {
        // Runs through the engine task queue rather than calling close directly.
        viewModel.engineTasks.onEngine("close") { client.close() }
    }
}
