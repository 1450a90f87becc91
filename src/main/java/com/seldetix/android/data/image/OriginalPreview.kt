package com.seldetix.android.data.image

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.engine.RawDecodeCancellation
import com.seldetix.android.engine.RawDecoder

/** The camera's own preview of an original, for showing it before or instead of a full decode. */
object OriginalPreview {
    /** The RAW file's display preview with its long edge at most [maxLongEdge], or null when it has none. */
    fun raw(context: Context, uri: Uri, cancellation: RawDecodeCancellation, maxLongEdge: Int = 2048): Bitmap? =
        try {
            RawDecoder.displayPreview(context, uri, maxLongEdge, cancellation)
        } catch (e: Exception) {
            null
        }
}
