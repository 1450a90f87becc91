/*
 * Logs a batch-export cancellation message through append rather than fail.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportCancelled() {
    append("批量导出已取消")
}
