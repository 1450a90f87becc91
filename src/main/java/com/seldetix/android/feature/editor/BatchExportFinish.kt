/*
 * Clears the batch-export flag, progress, stage text, cancel request and commit flag, then passes
 * the interrupted preview to resumePreview.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportFinish(interruptedPreview: EditorViewModel.InterruptedPreview) {
    isBatchExporting = false
    renderProgress = null
    renderStage = ""
    exportCancelRequested = false
    isExportCommitCompleted = false
    resumePreview(interruptedPreview)
}
