/*
 * Closes the engine's current session, if an engine exists, on the engine task runner.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.clearSessionWork() = engineTasks.onEngine {
    engine?.closeSession()
}
