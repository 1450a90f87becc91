/*
 * Holds Compose-observable state for the edit versions of one saved photo and runs each load or
 * change as one coroutine on the given scope. open reads the photo and its versions on the IO
 * dispatcher, while create, rename and delete write through EditStore and then re-read the list.
 * All of them pass through action, which allows one job at a time through pending and turns
 * failures into a localized message in error.
 */
package com.seldetix.android.feature.gallery

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.R
import com.seldetix.android.core.model.EditVersion
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditVersionsController(private val context: Context, private val scope: CoroutineScope) {
    var photo by mutableStateOf<SavedPhoto?>(null)
        private set
    var versions by mutableStateOf<List<EditVersion>>(emptyList())
        private set
    var pending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // Bumped on every open and leave so that results of an outdated open are dropped.
    private var visit = 0L

    fun open(photo: SavedPhoto) {
        if (pending) return
        // Because open is refused while pending, only leave can move visit during this load, for
        // example from 1 to 2, so the loaded result is dropped.
        val visitId = ++visit
        action {
            val (base, loaded) = withContext(Dispatchers.IO) {
                // error throws with the code EDIT_MISSING, which action maps to versions_stale.
                val resolved = EditStore.savedPhoto(context, photo.assetId) ?: error("EDIT_MISSING")
                resolved to EditStore.editVersions(context, photo.assetId)
            }
            if (visitId == visit) { this.photo = base; versions = loaded }
        }
    }

    /**
     * Ignored while a job runs, whereas leave clears at once and invalidates a running open.
     */
    fun close() { if (!pending) { photo = null; versions = emptyList(); error = null } }

    fun dismissError() { error = null }

    fun leave() { visit++; photo = null; versions = emptyList(); error = null }

    fun create(source: EditVersion, name: String, onDone: () -> Unit) = action {
        withContext(Dispatchers.IO) { EditStore.createEditVersion(context, source, name) }
        reload(); onDone()
    }

    fun rename(source: EditVersion, name: String, onDone: () -> Unit) = action {
        withContext(Dispatchers.IO) { EditStore.renameEditVersion(context, source, name) }
        reload(); onDone()
    }

    fun delete(source: EditVersion, inUse: () -> Boolean, onDone: () -> Unit) = action {
        // Checked before any write, and its message is mapped to versions_in_use.
        check(!inUse()) { "EDIT_VERSION_IN_USE" }
        withContext(Dispatchers.IO) { EditStore.deleteEditVersion(context, source) }
        reload(); onDone()
    }

    private suspend fun reload() {
        // With no open photo, for example after leave, the list is left unchanged.
        val assetId = photo?.assetId ?: return
        versions = withContext(Dispatchers.IO) { EditStore.editVersions(context, assetId) }
    }

    /**
     * A call made while another job is pending is dropped, and onDone runs only when block
     * completes without throwing.
     */
    private fun action(block: suspend () -> Unit) {
        if (pending) return
        pending = true
        error = null
        scope.launch {
            // Cancellation is rethrown so it never shows as an error, and finally clears pending
            // on every path.
            try { block() } catch (failure: CancellationException) { throw failure } catch (failure: Exception) {
                // The error code is the message of the innermost cause.
                error = context.getString(when (generateSequence<Throwable>(failure) { it.cause }.last().message) {
                    "EDIT_MISSING" -> R.string.versions_stale
                    "EDIT_VERSION_MISSING", "EDIT_VERSION_CHANGED" -> R.string.versions_stale
                    "EDIT_VERSION_NAME_EXISTS" -> R.string.versions_duplicate_name
                    "EDIT_VERSION_LIMIT" -> R.string.versions_limit
                    "EDIT_VERSION_IN_USE" -> R.string.versions_in_use
                    "INVALID_ALBUM_NAME" -> R.string.versions_invalid_name
                    else -> R.string.versions_error
                })
            } finally { pending = false }
        }
    }
}
