/*
 * Opens the engine on an in-memory preview buffer, passing its size and the edit parameters
 * serialized for that size and the preview's input color space, and returns the engine's open
 * result.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.EngineClient

internal fun openPreviewSource(
    client: EngineClient,
    previewPixels: FloatArray,
    previewWidth: Int,
    previewHeight: Int,
    editParams: EditorParams,
    previewInputSpace: String,
) = client.open(
    previewPixels,
    previewWidth,
    previewHeight,
    3,
    editParams.openJson(previewWidth, previewHeight, inputColorSpace = previewInputSpace),
)
