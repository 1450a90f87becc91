/*
 * Renders the engine's preview tier and returns its result unchanged.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.SpkResult

internal fun previewTierResult(client: EngineClient): SpkResult =
    client.render("preview")
