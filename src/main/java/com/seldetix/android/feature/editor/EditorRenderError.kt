/*
 * Reports the render error only if the photo and generation are still current, and skips messages
 * containing "cancel".
 */
package com.seldetix.android.feature.editor

internal fun EditorViewModel.reportRenderError(photo: Long, generation: Long, ex: Exception) {
    if (photo != photoGeneration || generation != renderGeneration) return
    val msg = ex.message.orEmpty()
    if (!msg.contains("cancel", ignoreCase = true)) {
        fail("${ex::class.simpleName}: ${ex.message}")
    }
}
