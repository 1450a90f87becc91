/*
 * Applies smart develop to queued photos, skipping photos no longer loaded and logging storage
 * failures so one failure doesn't stop the rest.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import android.util.Log
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.data.local.EditStore

private suspend fun EditorViewModel.queueSmartDevelop(uris: List<Uri>, style: SmartDevelopStyle, generation: Long) {
    try {
        for (uri in uris) {
            if (uri !in photos) continue
            try {
                ensureSmartParams(uri = uri, style = style, enabled = true)
            } catch (error: EditStore.StorageException) {
                // Log and continue with the next photo.
                Log.w("SmartDevelop", "Saved edit unavailable; automatic analysis preserved it", error)
            }
            // Progress and the running flag change only while generation matches, so a superseded
            // queue leaves newer state alone.
            if (generation == smartQueueGeneration) smartImportCompleted += 1
        }
    } finally {
        if (generation == smartQueueGeneration) smartImportRunning = false
    }
}
