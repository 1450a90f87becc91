/*
 * Cancels the stock preview job; a null job is ignored.
 */
package com.seldetix.android.feature.editor

internal fun EditorViewModel.cancelStockPreviewJob() {
    stockPreviewJob?.cancel()
}
