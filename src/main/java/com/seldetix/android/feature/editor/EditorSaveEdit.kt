package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.data.local.EditStore

// ── Per-photo edit persistence ─────────────

/** Persist the committed params for the photo [uri], but only while the [photo]/[generation]
 *  captured by the caller still match and [uri] is still the current photo. */
internal fun EditorViewModel.saveEdit(
    photo: Long,
    generation: Long,
    uri: Uri?,
) {
    if (photo != photoGeneration || generation != renderGeneration || uri != currentUri) return
    // If uri and currentUri are both null, the guard passes but nothing is saved.
    uri?.let { EditStore.save(app, it, committedParams()) }
}
