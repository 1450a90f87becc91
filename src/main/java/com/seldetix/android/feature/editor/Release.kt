package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.release() = engineTasks.onEngine {
    // Nulled after close, so a second release skips the close call.
    engine?.close(); engine = null; rendered = null; sourceBitmap = null; hasPhoto = false; cropping = false; append("已释放")
}
