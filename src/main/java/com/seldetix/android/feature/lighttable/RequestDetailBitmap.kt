/*
 * Reads the preview for key, passing 640, while holding a permit from the controller's reads
 * semaphore, which caps concurrent reads; the result may be null.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.Bitmap
import kotlinx.coroutines.sync.withPermit

class RequestDetailBitmap(
    private val controller: LightTableProjectsController,
    private val key: String,
    val invoke: suspend () -> Bitmap? = {
        controller.reads.withPermit { controller.previewStore.read(key, 640) }
    },
)
