/*
 * Logs an out-of-memory notice while restoring the session, asking to reopen the current photo.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportRestoreOutOfMemory() {
    append("恢复编辑会话时内存不足，请重新打开当前照片")
}
