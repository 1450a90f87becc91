/*
 * Sets the stage text for the photo at a zero-based index, shown one-based, so index 0 of 5 reads
 * 1/5.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

internal suspend fun EditorViewModel.batchExportStageUpdate(index: Int, batchPhotos: List<Uri>) {
    renderStage = "第 ${index + 1}/${batchPhotos.size} 张：胶片冲印与相纸扫描"
}
