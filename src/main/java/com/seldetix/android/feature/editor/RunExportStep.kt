/*
 * Prepares the engine for one export step. With a source uri, it passes the admission check and
 * then opens that source at the given size and color settings. Without one, it only updates the
 * output color space.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RenderAdmission
import org.json.JSONObject

internal fun EditorViewModel.runExportStep(
    uri: Uri?,
    client: EngineClient,
    editParams: EditorParams,
    maxLongEdge: Int,
    outputColorSpace: String,
    options: ExportOptions,
): Any? =
    if (uri != null) {
        RenderAdmission.check(app)
        openExportSource(client, uri, editParams, maxLongEdge, outputColorSpace, options)
        Unit
    } else {
        // The params object holds only the output_color_space key.
        client.setParams(JSONObject().put("output_color_space", outputColorSpace).toString())
    }
