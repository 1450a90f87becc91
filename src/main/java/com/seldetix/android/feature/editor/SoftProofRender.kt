/*
 * Requests one "full" render from the engine and returns its result unchanged.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.SpkResult

internal suspend fun softProofRender(client: EngineClient): SpkResult {
    return client.render("full")
}
