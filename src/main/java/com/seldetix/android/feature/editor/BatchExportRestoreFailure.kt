/*
 * Logs, through append rather than fail, that restoring the preview threw, with the exception
 * message.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportRestoreFailure(ex: Exception) {
    append("恢复预览失败: ${ex.message}")
}
