/*
 * Reads one preview on the IO dispatcher under the reads permit and publishes it through trim only
 * if the visit token is unchanged.
 */
package com.seldetix.android.feature.lighttable

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun LightTableProjectsController.loadPreview(
    token: Long,
    key: String
) {
    try {
        val loaded = withContext(Dispatchers.IO) { reads.withPermit { previewStore.read(key) } }
    if (token == visit && loaded != null) previews = trim(LinkedHashMap(previews + (key to loaded)))
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
    } finally {
        // Here jobs are keyed by the preview key itself, and only this coroutine's own entry is
        // removed.
        if (jobs[key] === currentCoroutineContext()[Job]) jobs.remove(key)
    }
}
