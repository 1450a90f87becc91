/*
 * Reads the engine's current progress snapshot and returns its progress identifier string.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient

internal class PreviousProgressIdAction(
    private val engineClient: EngineClient
) {
    suspend fun run(): String = engineClient.progressSnapshot().progressId
}
