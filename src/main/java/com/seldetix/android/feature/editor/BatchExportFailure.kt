/*
 * Reports a batch export failure through fail, naming the exception class and its message.
 */
package com.seldetix.android.feature.editor

internal suspend fun EditorViewModel.batchExportFailure(ex: Exception) {
    fail("${ex::class.simpleName}: ${ex.message}")
}
