/*
 * Shows a toast that reports batch export completion with the count held in done.
 */
package com.seldetix.android.feature.editor

import kotlin.jvm.internal.Ref

internal suspend fun EditorViewModel.batchExportComplete(done: Ref.IntRef) {
    toast("批量导出完成 (${done.element} 张)")
}
