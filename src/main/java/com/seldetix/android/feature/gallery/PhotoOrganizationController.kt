/*
 * Holds Compose-observable state for editing one saved photo's rating, label and albums, and for
 * managing albums, and runs every store read or write through one guarded coroutine. The open
 * method loads the stored organization and the album list on the IO dispatcher. The editing
 * methods change only the in-memory draft, and save writes that draft together with the snapshot
 * it started from. The action method lets only one operation run at a time through pending and
 * turns failures into a localized error.
 */
package com.seldetix.android.feature.gallery

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoOrganization
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoOrganizationController(private val context: Context, private val scope: CoroutineScope, private val onChanged: () -> Unit) {
    var albums by mutableStateOf(listOf<PhotoAlbum>()); internal set
    var target by mutableStateOf<SavedPhoto?>(null); private set
    var draft by mutableStateOf(PhotoOrganization()); private set
    /**
     * The organization as loaded by open. hasChanges compares the draft against it, and save
     * passes it to the store as the state the edit began from.
     */
    private var expected = PhotoOrganization()
    var pending by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var albumManager by mutableStateOf(false); private set
    val hasChanges get() = draft != expected
    // Targets and forms set by the saved-photos rows for the organization dialogs.
    var albumTarget by mutableStateOf<SavedPhoto?>(null)
    var albumName by mutableStateOf("")
    var metadataTarget by mutableStateOf<SavedPhoto?>(null)
    var metadataForm by mutableStateOf<SavedLibraryEditMetadataForm?>(null)
    var metadataError by mutableStateOf<String?>(null)
    var deleteTarget by mutableStateOf<SavedPhoto?>(null)
    var versionTarget by mutableStateOf<SavedPhoto?>(null)
    var versionError by mutableStateOf<String?>(null)
    fun open(photo: SavedPhoto) = action {
        val (saved, loaded) = withContext(Dispatchers.IO) { EditStore.photoOrganization(context, photo.assetId) to EditStore.photoAlbums(context) }
        expected = saved; draft = saved; albums = loaded; target = photo
    }
    /**
     * Edits are dropped while an operation is pending.
     */
    fun rating(value: Int) { if (!pending) draft = draft.copy(rating = value) }
    fun label(value: PhotoLabel) { if (!pending) draft = draft.copy(label = value) }
    fun album(id: String, selected: Boolean) { if (!pending) draft = draft.copy(albums = if (selected) draft.albums + id else draft.albums - id) }
    /**
     * Refused while pending, so target stays set while an open or save is still running.
     */
    fun close() { if (!pending) { target = null; albumManager = false; error = null } }
    fun dismissError() { error = null }
    /**
     * Target, draft and expected are captured before launching. The write uses the values at the
     * time of the call. Target is cleared only on success, so after a failure the dialog stays
     * open with error set.
     */
    fun save() { val saved = target ?: return; val next = draft; val before = expected; action { withContext(Dispatchers.IO) { EditStore.savePhotoOrganization(context, saved.assetId, before, next) }; target = null; onChanged() } }
    fun manageAlbums() = action { albums = withContext(Dispatchers.IO) { EditStore.photoAlbums(context) }; albumManager = true }
    fun createAlbum(name: String, onCreated: () -> Unit) = changeAlbum(onCreated) { EditStore.createPhotoAlbum(context, name) }
    fun renameAlbum(id: String, name: String, onSaved: () -> Unit) = changeAlbum(onSaved) { EditStore.renamePhotoAlbum(context, id, name) }
    fun deleteAlbum(id: String, onDeleted: () -> Unit) = changeAlbum(onDeleted) { EditStore.deletePhotoAlbum(context, id) }
    /**
     * The mutation and the reload run in one IO block, so albums shows the store after the change.
     * onSuccess and onChanged run only if both steps succeed.
     */
    private fun changeAlbum(onSuccess: () -> Unit, mutation: () -> Unit) = action { albums = withContext(Dispatchers.IO) { mutation(); EditStore.photoAlbums(context) }; onSuccess(); onChanged() }
    private fun action(block: suspend () -> Unit) {
        // A call made while another is pending returns silently and is not queued.
        if (pending) return; pending = true; error = null
        // Cancellation is rethrown instead of being reported. The finally block clears pending on
        // success, failure and cancellation alike.
        scope.launch { try { block() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            // The innermost cause's message selects the user-facing error
            error = context.getString(when (generateSequence<Throwable>(cause) { it.cause }.last().message) {
                "INVALID_ALBUM_NAME" -> R.string.library_album_invalid
                "ALBUM_LIMIT_REACHED" -> R.string.library_album_limit
                "ALBUM_NAME_EXISTS" -> R.string.library_album_duplicate
                "EDIT_MISSING", "ALBUM_MISSING", "ORGANIZATION_CHANGED" -> R.string.library_organization_stale
                else -> R.string.library_organization_error
            })
        } finally { pending = false } }
    }
}
