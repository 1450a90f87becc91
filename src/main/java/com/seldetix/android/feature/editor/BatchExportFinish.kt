package com.seldetix.android.feature.editor

private suspend fun EditorViewModel.batchExportFinish(interruptedPreview: EditorViewModel.InterruptedPreview) {
    batchExporting = false
    renderProgress = null
    renderStage = ""
    exportCancelRequested = false
    exportCommitCompleted = false
    // Runs only after every batch flag is reset, so resuming sees idle state.
    resumePreview(interruptedPreview)
}
