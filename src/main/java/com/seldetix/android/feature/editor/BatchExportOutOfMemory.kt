/*
 * Reports an out-of-memory export failure through fail, advising closing other apps or a smaller
 * size.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportOutOfMemory() {
    fail("导出内存不足，请关闭其他应用或选择较小导出尺寸")
}
