package com.seldetix.android.feature.gallery

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.data.library.SavedPhoto
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Decodes a saved photo back into a bitmap. The decode holds a permit from the [Semaphore] in
 * `reads` so only a bounded number of reads and decodes run at once.
 */
suspend fun SavedPhotosController.loadBitmap(photo: SavedPhoto): Bitmap? =
    reads.withPermit { decode(Uri.parse(photo.uri)) }
