/*
 * Stores a RAW decode's camXyz and matched lens profile on the view model, only if the URI and
 * photo generation still match.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.engine.LensProfile
import com.seldetix.android.engine.RawDecodeResult
import kotlinx.coroutines.CoroutineScope

/** Applies a RAW decode's calibration + lens match, dropped when the
 *  photo changed. */
internal class DecodeRawApply(
    private val uri: Uri,
    private val viewModel: EditorViewModel,
    private val photo: Long,
    private val raw: RawDecodeResult,
    private val lensProfile: LensProfile?,
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        // Either mismatch means another photo is now open, so the result is dropped silently.
        if (uri != viewModel.currentUri || photo != viewModel.photoGeneration) return
        viewModel.rawCamXyz = raw.camXyz
        viewModel.matchedLensProfile = lensProfile
        // A null profile also sets matchedLens to null, removing a previous photo's lens name.
        viewModel.matchedLens = lensProfile?.model
    }
}
