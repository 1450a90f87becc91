/*
 * Waits 300 ms as a debounce, then runs a CameraWbDecodeTask on the engine queue with the photo
 * token, URI and edit params.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import kotlinx.coroutines.delay

internal suspend fun EditorViewModel.runCameraWb(photo: Long, uri: Uri, editParams: EditorParams) {
    // 防抖：稍等片刻再交给引擎队列处理。
    delay(300L)
    engineTasks.onEngine {
        CameraWbDecodeTask(photo, this, uri, editParams)()
    }
}
