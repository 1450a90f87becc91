/*
 * Closes the engine on its task runner and clears photo and render state.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.releaseEngine() = engineTasks.onEngine {
    engine?.close(); engine = null; rendered = null; sourceBitmap = null; hasPhoto = false; isCropping = false; append("已释放")
}
