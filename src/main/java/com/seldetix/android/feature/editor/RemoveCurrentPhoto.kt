package com.seldetix.android.feature.editor

private suspend fun EditorViewModel.removeCurrentPhoto() = engineTasks.onEngine {
    // Only the session closes; unlike release, the engine stays open.
    engine?.closeSession()
}
