/*
 * Loads one detail bitmap on the IO dispatcher and stores it only while the visit token is still
 * current.
 */
package com.seldetix.android.feature.lighttable

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun LightTableProjectsController.loadDetail(
    token: Long,
    key: String,
    request: String
) {
    try {
        val loaded = withContext(Dispatchers.IO) { RequestDetailBitmap(this@loadDetail, key).invoke() }
        if (token == visit && loaded != null) {
            val updated = LinkedHashMap(details)
            updated[key] = loaded
            // Keep at most four details, dropping the oldest entries first.
            while (updated.size > 4) {
                updated.remove(updated.keys.first())
            }
            details = updated
        }
    } catch (exception: Exception) {
        // Cancellation is rethrown; any other failure is swallowed, leaving details unchanged.
        if (exception is CancellationException) throw exception
    } finally {
        // Clears the entry only if it still holds this coroutine's job, so a newer job for the
        // same request survives.
        if (jobs[request] === currentCoroutineContext()[Job]) jobs.remove(request)
    }
}
