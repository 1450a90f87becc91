/*
 * Classifies an SpkException as a cancellation or a failure by its message text.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.SpkException

internal suspend fun EditorViewModel.batchExportSpkFailure(ex: SpkException) {
    // A null message is not a cancel, so it goes to fail.
    if (ex.message?.contains("cancel", ignoreCase = true) == true) {
        append("批量导出已取消")
    } else {
        fail("SpkException: ${ex.message}")
    }
}
