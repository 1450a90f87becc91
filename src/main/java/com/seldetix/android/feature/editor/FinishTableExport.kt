package com.seldetix.android.feature.editor

/** Finish the export workflow: reset the export state and, unless the
 * ViewModel has been cleared, report the outcome and resume the preview. */
internal suspend fun EditorViewModel.finishTableExport(
    outcome: Result<String>?,
    onFinished: (Result<String>) -> Unit,
    interruptedPreview: EditorViewModel.InterruptedPreview?,
) {
    // State is reset before the cleared check, so even a cleared ViewModel ends with exporting
    // false.
    renderProgress = null; renderStage = ""; exportCancelRequested = false; isExportCommitCompleted = false
    isExporting = false
    // A cleared ViewModel no longer reports outcomes or restores the preview.
    if (cleared) return
    // A null outcome skips the callback, but the preview still resumes.
    outcome?.let(onFinished)
    interruptedPreview?.let { resumePreview(it) }
}
