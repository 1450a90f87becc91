/*
 * Wraps the view model's smart-preview decode of one URI as a suspend block that takes a scope and
 * ignores it.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.CoroutineScope

internal class DecodeSmartPreviewTask(
    private val model: EditorViewModel,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): Bitmap? =
        model.decodeSmartPreview(uri)
}
