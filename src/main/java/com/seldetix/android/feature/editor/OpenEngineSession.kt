/*
 * Opens an engine session on the linear preview buffer at the view model's preview size. The open
 * settings come from the current params and the preview input color space, and the client's Long
 * result is returned.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient

import kotlinx.coroutines.CoroutineScope

private class OpenEngineSession(
    private val client: EngineClient,
    private val previewLinear: FloatArray,
    private val model: EditorViewModel,
) : suspend (CoroutineScope) -> Long {
    /**
     * Width and height are read from the view model at call time and go both to the client and
     * into openJson, so both see the same size.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Long =
        client.open(
            previewLinear,
            model.previewW,
            model.previewH,
            3,
            model.params.openJson(
                model.previewW,
                model.previewH,
                inputColorSpace = model.previewInputColorSpace,
            ),
        )
}
