/*
 * Runs a multi-select mode over saved photos and keeps its state in Compose-observable fields that
 * a UI reads while it calls the public methods. Selection edits happen at once on the caller's
 * thread. selectAll, addToAlbum and remove each launch a job on the given scope, run EditStore
 * work on the IO dispatcher, and set pending while it runs, which turns most entry points into
 * no-ops. A removal needs requestRemoval before remove. After an album add or a removal, the
 * refresh callback runs whether the write succeeded or failed.
 */
package com.seldetix.android.feature.gallery

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoSelectionController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val canStart: () -> Boolean,
    private val refresh: () -> Unit,
) {
    /**
     * Holds only the most recently launched job, which leave() cancels unless a write is
     * committing.
     */
    private var job: Job? = null
    // Set while a removal or album add is being written; leave() must not cancel it then.
    private var committing = false

    var active by mutableStateOf(false)
        private set
    /**
     * Keyed by assetId, so a photo appears at most once, and toggling the same id twice removes it
     * again.
     */
    var selected by mutableStateOf<Map<String, SavedPhoto>>(emptyMap())
        private set
    var pending by mutableStateOf(false)
        private set
    var confirming by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Refused while a job is pending or canStart() returns false; a given photo is added to any
     * existing selection.
     */
    fun begin(photo: SavedPhoto? = null) {
        if (pending || !canStart()) return
        active = true
        error = null
        message = null
        photo?.let { selected = selected + (it.assetId to it) }
    }

    fun toggle(photo: SavedPhoto) {
        if (pending || !canStart()) return
        if (!active) begin()
        selected = if (photo.assetId in selected) selected - photo.assetId else selected + (photo.assetId to photo)
    }

    /**
     * Leaves message untouched, so a success message set by a finished job survives the reset.
     */
    fun clear() {
        if (pending) return
        selected = emptyMap()
        active = false
        confirming = false
        error = null
    }

    fun selectAll(filter: PhotoLibraryFilter) {
        if (pending || !canStart()) return
        active = true
        pending = true
        error = null
        job = scope.launch {
            try {
                val photos = withContext(Dispatchers.IO) { EditStore.selectablePhotos(context, filter) }
                // Replaces the whole map, so photos picked by hand before selectAll are dropped.
                selected = photos.associateBy(SavedPhoto::assetId)
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from leave() is not reported as a load error;
                // finally still clears pending.
                throw cause
            } catch (cause: Exception) {
                // The innermost cause tells whether the selection was too large.
                val root = generateSequence<Throwable>(cause) { it.cause }.last().message
                error = context.getString(
                    if (root == "PHOTO_SELECTION_TOO_LARGE") R.string.photos_selection_limit
                    else R.string.photos_selection_load_error,
                )
            } finally {
                pending = false
            }
        }
    }

    fun requestRemoval() {
        if (!pending && canStart() && selected.isNotEmpty()) confirming = true
    }

    fun addToAlbum(albumId: String, albumName: String) {
        if (pending || !canStart() || selected.isEmpty()) return
        // Taken before launch; ids.size later supplies the count in the success message.
        val ids = selected.values.map(SavedPhoto::assetId)
        pending = true
        committing = true
        error = null
        job = scope.launch {
            try {
                // NonCancellable lets the album write run to the end even if the scope cancels the
                // job.
                withContext(NonCancellable + Dispatchers.IO) {
                    EditStore.addPhotosToAlbum(context, ids, albumId)
                }
                selected = emptyMap()
                active = false
                message = context.getString(R.string.photos_added_to_album, albumName, ids.size)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                error = context.getString(R.string.library_organization_error)
            } finally {
                pending = false
                committing = false
                // Runs on both success and failure so the library view shows whatever was actually
                // written.
                refresh()
            }
        }
    }

    fun dismissRemoval() {
        if (!pending) confirming = false
    }

    fun remove() {
        // Proceeds only after requestRemoval has set confirming.
        if (pending || !confirming || !canStart() || selected.isEmpty()) return
        val photos = selected.values.toList()
        pending = true
        committing = true
        error = null
        job = scope.launch {
            try {
                withContext(NonCancellable + Dispatchers.IO) {
                    EditStore.hidePhotos(context, photos)
                }
                selected = emptyMap()
                active = false
                message = context.getString(R.string.photos_removed, photos.size)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // On failure the selection is dropped too, unlike addToAlbum, which keeps it,
                // while active stays true.
                selected = emptyMap()
                error = context.getString(R.string.photos_remove_error)
            } finally {
                pending = false
                committing = false
                // Cleared after every attempt, so another removal needs a fresh requestRemoval.
                confirming = false
                refresh()
            }
        }
    }

    /**
     * Does nothing while a write is committing. Otherwise it cancels a running selectAll, and
     * pending is reset first because clear() returns early while pending is true.
     */
    fun leave() {
        if (committing) return
        job?.cancel()
        job = null
        pending = false
        clear()
    }
}
