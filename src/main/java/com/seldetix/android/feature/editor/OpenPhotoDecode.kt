/*
 * Opens a photo in stages: edit parameters, name, EXIF date imprint, image bounds and RAW
 * detection are gathered first and applied on the main thread, then pixels are decoded. Around
 * each slow step the generation token is compared with viewModel.photoGeneration, so an open that
 * a newer one replaced stops early.
 */
package com.seldetix.android.feature.editor

import android.graphics.BitmapFactory
import android.net.Uri

import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.data.metadata.DateImprintMetadata
import com.seldetix.android.engine.ColorPipeline
import com.seldetix.android.engine.RawDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openPhotoDecode(
    photo: Long,
    viewModel: EditorViewModel,
    autoDevelop: Boolean,
    uri: Uri,
    importStyle: SmartDevelopStyle
) {
    // A newer photo was opened in the meantime; drop this one.
    if (photo != viewModel.photoGeneration) return
    // Saved edits are loaded unless auto-develop is requested, in which case smart parameters for
    // the import style are ensured instead.
    val params = if (!autoDevelop) EditStore.load(viewModel.app, uri) else viewModel.ensureSmartParams(uri, importStyle, true)
    val displayName = viewModel.queryDisplayName(uri)
    val exif = viewModel.readExif(uri)
    val imprint = DateImprintMetadata.from(exif)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Reads only the dimensions into bounds; a missing stream or a failed decode is swallowed and
    // leaves bounds unfilled.
    runCatching { viewModel.app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
    val isRaw = RawDecoder.isRaw(viewModel.app, uri, displayName)
    withContext(Dispatchers.Main.immediate) {
        ApplyPhotoInfoCoroutine(photo, viewModel, imprint, params, uri, exif, isRaw, displayName, bounds)()
    }
    if (photo != viewModel.photoGeneration) return
    if (isRaw) {
        viewModel.decodeRawAndOpen(uri, photo)
    } else {
        val bitmap = viewModel.decodeSampled(uri, 2048)
        // The bitmap is recycled before giving up, because it will never be handed to the view
        // model.
        if (photo != viewModel.photoGeneration) {
            bitmap.recycle()
            return
        }
        val image = ColorPipeline.bitmapToLinearSrgb(bitmap)
        if (photo != viewModel.photoGeneration) {
            bitmap.recycle()
            return
        }
        withContext(Dispatchers.Main.immediate) { ApplyDecodedBitmapCoroutine(photo, viewModel, bitmap, image)() }
    }
}
