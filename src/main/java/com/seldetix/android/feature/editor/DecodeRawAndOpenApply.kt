package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.engine.RawDecodeResult
import kotlinx.coroutines.CoroutineScope

/** Installs the decoded original pixels and opens the RAW frame.
 *  Photo-generation guarded: a result for a photo the user has since left
 *  must not touch the new session; its bitmap is recycled unless it is
 *  the current source. */
internal class DecodeRawAndOpenApply(
    private val photo: Long,
    private val viewModel: EditorViewModel,
    private val uri: Uri,
    private val original: Bitmap,
    private val raw: RawDecodeResult,
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        if (photo != viewModel.photoGeneration || viewModel.currentUri != uri) {
            // Identity check: recycling the bitmap that is already the live source would break the
            // current session.
            if (original !== viewModel.sourceBitmap) original.recycle()
            return
        }
        // Installed before openFrame so the source is in place when the frame opens.
        viewModel.sourceBitmap = original
        viewModel.append(
            "RAW 解码: ${raw.width}×${raw.height} · ${raw.make} ${raw.model}" +
                (viewModel.matchedLens?.let { " · 镜头校正: $it" } ?: ""),
        )
        // The RAW data is opened as linear ProPhoto RGB at the decoded size.
        viewModel.openFrame(raw.linearProPhoto, raw.width, raw.height, "ProPhoto RGB")
    }
}
