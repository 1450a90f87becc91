package com.seldetix.android.feature.editor

import android.net.Uri
import kotlinx.coroutines.sync.withLock

/** Decode a gallery preview at a bounded resolution (1400). Decodes are
 * serialized through [EditorViewModel.galleryPreviewDecodeMutex]. */
suspend fun EditorViewModel.decodeGalleryPreview(uri: Uri) = galleryPreviewDecodeMutex.withLock {
    // Only one decode runs at a time while the mutex is held.
    decodeSampled(uri, 1400)
}
