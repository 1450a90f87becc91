/*
 * Runs a suspending controller action and clears the pending flag whatever the outcome. Any
 * failure other than cancellation becomes a localized error message, chosen from the message of
 * the deepest cause in the exception chain. onDone runs only when the block finished normally, and
 * only after pending has already been cleared.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.R
import java.util.concurrent.CancellationException

internal suspend fun LightTableProjectsController.runAction(
    block: suspend () -> Unit,
    onDone: () -> Unit
) {
    var done = false
    try {
        block()
        done = true
    } catch (error: CancellationException) {
        // Caught before the general Exception branch because CancellationException is itself an
        // Exception. Rethrowing it lets coroutine cancellation propagate instead of being shown as
        // an error.
        throw error
    } catch (error: Exception) {
        showActionError(error)
    } finally {
        pending = false
    }
    if (done) {
        onDone()
    }
}

private fun LightTableProjectsController.showActionError(error: Throwable) {
    // Walks the cause chain to its root, so a wrapped IllegalStateException("TABLE_CHANGED") still
    // maps to table_changed. A null or unknown message falls to the storage error.
    val code = generateSequence(error) { it.cause }.last().message
    val message = when (code) {
        "TABLE_CAPACITY", "TABLE_PREVIEW_CAPACITY" -> R.string.table_capacity
        "TABLE_IN_USE" -> R.string.table_in_use
        "INVALID_ALBUM_NAME" -> R.string.table_invalid_name
        "TABLE_NAME_EXISTS" -> R.string.table_duplicate_name
        "TABLE_FUTURE_VERSION" -> R.string.table_future
        "TABLE_CHANGED", "TABLE_MISSING" -> R.string.table_changed
        "TABLE_SOURCE_MISSING", "EDIT_MISSING", "EDIT_VERSION_MISSING" -> R.string.table_source_missing
        else -> R.string.table_storage_error
    }
    this.error = context.getString(message)
}
