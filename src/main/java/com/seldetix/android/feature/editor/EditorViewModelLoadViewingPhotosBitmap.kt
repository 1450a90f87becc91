/*
 * Decodes a bitmap for one URI with decodeSampled at 640, synchronously on the caller's thread.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri

internal class EditorViewModelLoadViewingPhotosBitmap(
    private val viewModel: EditorViewModel,
    private val uri: Uri
) {
    @JvmName("loadBitmap") operator fun invoke(): Bitmap {
        return viewModel.decodeSampled(uri, 640)
    }
}
