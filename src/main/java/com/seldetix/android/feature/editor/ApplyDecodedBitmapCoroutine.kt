package com.seldetix.android.feature.editor

import android.graphics.Bitmap

/** Installs the decoded source when it still owns the active photo generation. */
internal class ApplyDecodedBitmapCoroutine(
    private val photo: Long,
    private val viewModel: EditorViewModel,
    private val bmp: Bitmap,
    private val linear: FloatArray,
) {
    suspend operator fun invoke() {
        // A newer generation owns the editor. Nothing will hold this bitmap, so it is recycled
        // here.
        if (photo != viewModel.photoGeneration) {
            bmp.recycle()
            return
        }
        viewModel.sourceBitmap = bmp
        viewModel.append("解码: ${bmp.width}×${bmp.height}")
        viewModel.openFrame(linear, bmp.width, bmp.height)
    }
}
