package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams

internal fun EditorViewModel.gradeIfCurrent(
    photo: Long,
    revision: Long,
    pending: EditorViewModel.PendingPreview,
    editParams: EditorParams,
): Pair<Long, EditorParams>? {
    // Stale photo or render generation: return null and leave all state untouched.
    if (photo != photoGeneration || revision != renderGeneration) return null
    gradeJob?.cancel()
    // Each accepted request gets a new, higher grade number.
    val grade = ++gradeGeneration
    pendingPreview = pending
    // While exporting, keep the params passed in; otherwise snapshot the current ones.
    val snapshot = if (isExporting || isBatchExporting) editParams else params.copy()
    return grade to snapshot
}
