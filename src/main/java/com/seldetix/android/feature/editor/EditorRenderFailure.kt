/*
 * Shows the out-of-memory message only when the failed render is still current.
 */
package com.seldetix.android.feature.editor

internal fun EditorViewModel.reportRenderMemoryFailure(photo: Long, generation: Long) {
    if (photo == photoGeneration && generation == renderGeneration) {
        fail("编辑预览内存不足，已保留当前画面。请重新打开当前照片后重试")
    }
}
