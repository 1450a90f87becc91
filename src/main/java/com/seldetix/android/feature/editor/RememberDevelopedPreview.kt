package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

private suspend fun EditorViewModel.rememberDevelopedPreview(photo: Long, uri: Uri, bitmap: Bitmap) {
    delay(120)
    val preview = withContext(Dispatchers.Default) {
        // Downscale so the longer edge is at most 960 px.
        val edge = maxOf(bitmap.width, bitmap.height)
        if (edge <= 960) return@withContext bitmap
        // For 4000×3000, scale is 0.24, giving 960×720.
        val scale = 960f / edge
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    }
    // Rechecked after the delay and scaling; the identity test drops this preview if a newer
    // render replaced the bitmap.
    if (photo != photoGeneration || uri != currentUri || uri !in photos || rendered !== bitmap) return
    // The photo and its render are still current, so keep the preview.
    developedPreviews = developedPreviews + (uri to preview)
}
