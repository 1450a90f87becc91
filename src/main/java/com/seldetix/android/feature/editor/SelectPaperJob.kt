/*
 * Queues an engine preview of the given paper stock's LUT and publishes it with the caller's
 * params snapshot. The work is skipped when the photo or render generation has changed since the
 * job was created.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.SpkException

internal suspend fun EditorViewModel.selectPaperJob(
    photo: Long,
    generation: Long,
    client: EngineClient,
    stockId: String,
    paramsSnapshot: EditorParams,
) {
    engineTasks.onEngine {
        // Checked only before the engine call; the result is published without a second check.
        if (photo != photoGeneration || generation != renderGeneration) {
            return@onEngine
        }
        try {
            val result = client.previewStockLut(stockId, "live")
            updateResult(
                result = result,
                editParams = paramsSnapshot,
                photo = photo,
                revision = generation,
            )
        } catch (error: SpkException) {
            // Engine failures leave the current preview unchanged.
            Unit
        }
    }
}
