/*
 * Clears the stored pending preview only while it is still current.
 */
package com.seldetix.android.feature.editor

internal fun EditorViewModel.clearPendingPreview(
    pending: EditorViewModel.PendingPreview,
) {
    // Identity check keeps a newer pending preview from being cleared.
    if (pendingPreview === pending) pendingPreview = null
}
