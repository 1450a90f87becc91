/*
 * Polls the engine's export progress every 120 ms on the caller's scope until that scope is
 * cancelled, forwarding pending cancel requests and publishing new snapshots to the view model's
 * render progress and stage on the main thread.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.pollExportProgress(
    scope: CoroutineScope,
    client: EngineClient,
    previousProgressId: String?,
) {
    while (scope.isActive) {
        // A failed snapshot read becomes null, so one bad poll does not end the loop.
        val snapshot = runCatching { client.progressSnapshot() }.getOrNull()
        // The cancel is resent on every tick while requested, even when no snapshot id is known.
        if (exportCancelRequested) client.cancel(snapshot?.progressId)
        // A snapshot still carrying the previous export's id is stale and is ignored.
        if (snapshot != null && snapshot.progressId != previousProgressId) {
            // For example, percent 50 maps to 8 + 43 = 51, and percent 100 maps to the 94 cap.
            withContext(Dispatchers.Main.immediate) {
                // Map engine progress into the 8–94 band; never move backwards.
                renderProgress = maxOf(
                    renderProgress ?: 8f,
                    8f + snapshot.percent * 0.86f,
                ).coerceAtMost(94f)
                if (snapshot.done && !exportCancelRequested) renderStage = "完成渲染"
            }
        }
        delay(120L)
    }
}
