/*
 * Keeps per-photo editor parameters as JSON in a repository under the app's files directory, and
 * fronts that repository's library, album, version and session calls. Reads try the repository
 * first. On a miss they run journal recovery, read any legacy sidecar file stored under a media-id
 * or URI-hash key, and pass it to the repository to adopt. Most entry points are @Synchronized on
 * this object, so they share the handle cache and the failure flow one at a time. Most methods
 * throw StorageException, but save and saveSession log the error and publish a localized message
 * on storageError, which stays until dismissStorageError clears it.
 */
package com.seldetix.android.data.local

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.seldetix.android.R
import com.seldetix.android.core.model.EditVersion
import com.seldetix.android.core.model.EditVersionUri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.HalationModel
import com.seldetix.android.core.model.LegacySourceBinding
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.PhotoOrganization
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.library.LegacyMigrationArchive
import com.seldetix.android.data.library.PhotoLibraryPage
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.library.SavedPhotoRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Saved edits and photo library access backed by [SavedPhotoRepository]. */
object EditStore {
    /**
     * Legacy sidecar files live in this folder under filesDir. Only the legacy read path and the
     * migration archive use it.
     */
    private const val DIR = "sidecars"
    /**
     * Open repositories keyed by canonical root path. Insertion order lets repository() evict and
     * close the oldest entry once eight are open.
     */
    private val handles = LinkedHashMap<String, SavedPhotoRepository>()
    /**
     * Holds the last user-facing storage message, or null when there is nothing to show. Callers
     * see it only through the read-only storageError.
     */
    private val failure = MutableStateFlow<String?>(null)
    val storageError: StateFlow<String?> = failure
    fun dismissStorageError() { failure.value = null }

    /**
     * expectedJson is the stored text the caller last read, with null meaning no record existed.
     * saveBatch rejects the whole batch if any record's current text differs from it.
     */
    data class BatchEdit(val uri: Uri, val expectedJson: String?, val updatedJson: String)

    /**
     * json is null when no record exists, so callers can tell an absent edit from one that matches
     * the defaults.
     */
    data class StoredEdit(val params: EditorParams, val json: String?)

    /**
     * Carries a fixed user-facing message and keeps the underlying failure as its cause.
     */
    class StorageException(cause: Throwable) : IllegalStateException(
        "编辑记录无法读取或保存，原有数据已保留，请重试。",
        cause
    )

    private fun directory(context: Context) = File(context.filesDir, DIR)

    /**
     * Runs the sidecar directory's batch journal recovery before any legacy file is read.
     */
    private fun recover(context: Context) {
        EditBatchJournal(directory(context)).recover()
    }

    /**
     * The canonical path is the cache key, so differently spelled paths to the same root reuse one
     * handle.
     */
    private fun repository(context: Context): SavedPhotoRepository {
        val root = File(context.filesDir, "photo-library").canonicalFile
        val key = root.path
        return handles[key] ?: SavedPhotoRepository.open(root).also { repository ->
            if (handles.size >= 8) handles.keys.first().let { handles.remove(it)?.close() }
            handles[key] = repository
        }
    }

    /**
     * Display name from the content provider. A query failure, an empty cursor or a null column
     * all fall back to the URI's last path segment, or to an empty string.
     */
    private fun name(context: Context, uri: Uri): String = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    /**
     * A .bak file is preferred whenever it exists. Both sizes are checked, and a missing file
     * counts as 0 bytes, so an oversized file fails even if it is not the one read. Returns null
     * when neither file exists.
     */
    private fun readLegacy(file: File): String? {
        val backup = File(file.path + ".bak")
        val source = if (file.exists() || backup.exists()) {
            val current = file.length(); val previous = backup.length()
            val allowed = LegacyMigrationArchive.MAX_EDIT_BYTES
            if (maxOf(current, previous) > allowed) error("EDIT_TOO_LARGE")
            if (backup.exists()) backup else file
        } else {
            null
        }
        return source?.readText()
    }

    /**
     * Recovery and the legacy lookup run only when the repository has no record. The display name
     * is looked up only when legacy text was found; otherwise adopt receives an empty name.
     */
    private fun read(context: Context, uri: Uri): String? {
        val repository = repository(context)
        repository.read(uri)?.let { return it }
        recover(context)
        val key = stableKey(context, uri)
        val legacy = readLegacy(File(directory(context), "$key.json"))
        return repository.adopt(uri, key, legacy, name = legacy?.let { name(context, uri) }.orEmpty())
    }

    /**
     * Wraps every Exception in StorageException exactly once. An existing StorageException passes
     * through, so nested checked calls do not double-wrap.
     */
    private fun <T> checked(action: () -> T): T = try {
        action()
    } catch (error: Exception) {
        throw if (error is StorageException) error else StorageException(error)
    }

    @Synchronized
    fun load(context: Context, uri: Uri): EditorParams? = checked {
        read(context, uri)?.let { text ->
            val raw = JSONObject(text)
            HalationModel.requireReadable(raw)
            val known = EditorParams().toJson()
            raw.keys().forEach { key ->
                if (known.has(key) && !raw.get(key).typedLike(known.get(key))) {
                    error("INVALID_EDIT_TYPE")
                }
            }
            listOf("schema_version", "gradeVersion", "grade_version", "colorPipelineVersion", "color_pipeline_version").forEach {
                if (raw.has(it) && raw.optDouble(it, Double.NaN) != 1.0) error("FUTURE_EDIT_READ_ONLY")
            }
            EditorParams.fromJson(raw)
        }
    }

    /**
     * Only number, boolean and string defaults can match. Numbers must also be finite, so an int
     * where the default is a double passes, but NaN does not.
     */
    private fun Any?.typedLike(expected: Any?): Boolean = when (expected) {
        is Number -> this is Number && toDouble().let { it.isFinite() }
        is Boolean -> this is Boolean
        is String -> this is String
        else -> false
    }

    @Synchronized
    fun save(context: Context, uri: Uri, params: EditorParams) {
        try {
            val old = read(context, uri)
            repository(context).save(
                uri,
                params.toJson().toString(),
                name = if (old == null) name(context, uri) else ""
            )
        } catch (error: Exception) {
            Log.e("EditStore", "Saved edit write failed; prior record retained", error)
            failure.value = context.getString(R.string.photos_storage_failure)
        }
    }

    @Synchronized
    fun loadForTransfer(context: Context, uri: Uri): StoredEdit = checked {
        val json = read(context, uri)
        val parameters = json?.let {
            val raw = JSONObject(it)
            HalationModel.requireReadable(raw)
            EditorParams.fromJson(raw)
        } ?: EditorParams()
        StoredEdit(parameters, json)
    }

    @Synchronized
    fun saveIfAbsent(context: Context, uri: Uri, suggestion: EditorParams): EditorParams = checked {
        val current = loadForTransfer(context, uri)
        if (current.json == null) {
            repository(context).save(uri, suggestion.toJson().toString(), name = name(context, uri))
            suggestion
        } else current.params
    }

    @Synchronized
    fun saveBatch(context: Context, edits: List<BatchEdit>) = checked {
        val ownedGroups = setOf(
            "tone_curves",
            "color_adjustments",
            "channel_mixer",
            "color_wheels"
        )
        // Keys the editor owns: every default parameter key plus the four nested groups. Stored
        // keys outside this set survive the merge.
        val ownedKeys = EditorParams().toJson().keys().asSequence().toSet() +
            ownedGroups
        val writes = edits.map { edit ->
            val current = read(context, edit.uri)
            if (current != edit.expectedJson) error("EDIT_TARGET_CHANGED")
            val target = current?.let { JSONObject(it) } ?: JSONObject()
            // Example: stored {owned key a: 1, x: 5} merged with updated {a: 2} becomes {x: 5, a:
            // 2}, because owned keys are cleared before the updated keys are copied in.
            ownedKeys.forEach(target::remove)
            JSONObject(edit.updatedJson).also { source ->
                source.keys().forEach { target.put(it, source.get(it)) }
            }
            SavedPhotoRepository.PendingWrite(edit.uri, current, target.toString())
        }
        // Only records that did not exist yet get a display name.
        val labels = writes.filter { it.expected == null }
            .associate { it.uri to name(context, it.uri) }
        repository(context).saveBatch(writes, labels)
    }

    /**
     * Lists saved photos in pages of 60 starting at offset.
     */
    @Synchronized internal fun savedPhotos(context: Context, offset: Int = 0): List<SavedPhoto> =
        checked { repository(context).list(60, offset) }
    @Synchronized internal fun savedPhotoCount(context: Context): Long = checked { repository(context).count() }

    @Synchronized internal fun selectablePhotos(context: Context, filter: PhotoLibraryFilter): List<SavedPhoto> =
        checked { repository(context).selectable(filter) }

    @Synchronized internal fun hidePhotos(context: Context, expected: List<SavedPhoto>) =
        checked { repository(context).hide(expected) }

    @Synchronized internal fun addPhotosToAlbum(context: Context, assetIds: List<String>, albumId: String) =
        checked { repository(context).organization.addToAlbum(assetIds, albumId) }

    @Synchronized internal fun restoreImportedPhotos(context: Context, uris: List<Uri>) =
        checked { repository(context).restoreImported(uris) }

    @Synchronized internal fun editVersions(context: Context, assetId: String): List<EditVersion> =
        checked { repository(context).versions.list(assetId) }

    @Synchronized
    internal fun editVersion(context: Context, versionId: String): EditVersion = checked {
        repository(context).versions.find(versionId)
    }

    /**
     * Not synchronized itself, but editVersion takes the lock. A version URI maps to the URI of
     * its source photo; any other URI is returned unchanged.
     */
    internal fun editSourceUri(context: Context, uri: Uri): Uri = if (EditVersionUri.owns(uri)) {
        Uri.parse(editVersion(context, EditVersionUri.id(uri)).sourceUri)
    } else uri

    /** Resolves an editor URI to its stable asset, variant and revision. */
    @Synchronized internal fun tableSource(context: Context, source: TableSource): TableSource = checked {
        val uri = Uri.parse(source.uri)
        // The result is ignored. The call is made so a legacy sidecar is adopted before the
        // lookups below.
        read(context, uri)
        if (EditVersionUri.owns(uri)) {
            val version = repository(context).versions.find(EditVersionUri.id(uri))
            return@checked source.copy(
                assetId = version.assetId,
                variantId = version.id,
                editRevision = version.revision
            )
        }
        // A URI with no library photo is returned unchanged.
        val photo = repository(context).findByUri(uri) ?: return@checked source
        source.copy(assetId = photo.assetId, variantId = photo.variantId, editRevision = photo.revision)
    }

    /** Resolves a stable source back to its current URI and revision. */
    @Synchronized internal fun resolveTableSource(context: Context, source: TableSource): TableSource = checked {
        // A source without an assetId is returned unchanged. An unknown asset fails with
        // EDIT_MISSING.
        val assetId = source.assetId ?: return@checked source
        val photo = repository(context).find(assetId) ?: error("EDIT_MISSING")
        if (photo.variantId == source.variantId) {
            source.copy(uri = photo.uri, editRevision = photo.revision)
        } else {
            // A variant other than the photo's current one must be a version of the same asset. A
            // null variantId here makes requireNotNull throw, which checked wraps.
            val version = repository(context).versions.find(requireNotNull(source.variantId))
            if (version.assetId != assetId) error("EDIT_VERSION_CHANGED")
            source.copy(uri = version.editUri.toString(), editRevision = version.revision)
        }
    }

    @Synchronized internal fun createEditVersion(context: Context, expected: EditVersion, name: String): EditVersion =
        checked { repository(context).versions.create(expected, name) }
    @Synchronized internal fun renameEditVersion(context: Context, expected: EditVersion, name: String) =
        checked { repository(context).versions.rename(expected, name) }
    @Synchronized internal fun deleteEditVersion(context: Context, expected: EditVersion) =
        checked { repository(context).deleteVersion(expected) }

    @Synchronized internal fun photoLibraryPage(context: Context, filter: PhotoLibraryFilter, offset: Int): PhotoLibraryPage =
        checked { repository(context).page(filter, offset) }
    @Synchronized internal fun photoOrganization(context: Context, assetId: String): PhotoOrganization =
        checked { repository(context).organization.read(assetId) }
    @Synchronized internal fun savePhotoOrganization(context: Context, assetId: String, expected: PhotoOrganization, updated: PhotoOrganization) =
        checked { repository(context).organization.save(assetId, expected, updated) }
    @Synchronized internal fun photoAlbums(context: Context): List<PhotoAlbum> =
        checked { repository(context).organization.albums() }
    @Synchronized internal fun createPhotoAlbum(context: Context, name: String): PhotoAlbum =
        checked { repository(context).organization.createAlbum(name) }
    @Synchronized internal fun renamePhotoAlbum(context: Context, id: String, name: String) =
        checked { repository(context).organization.renameAlbum(id, name) }
    @Synchronized internal fun deletePhotoAlbum(context: Context, id: String): Int =
        checked { repository(context).organization.deleteAlbum(id) }

    @Synchronized internal fun savedPhoto(context: Context, assetId: String): SavedPhoto? =
        checked { repository(context).find(assetId) }

    @Synchronized internal fun checkSavedSource(context: Context, photo: SavedPhoto, source: SourceEvidence): Long =
        checked { repository(context).checkSource(photo, source) }

    @Synchronized internal fun relinkSavedSource(context: Context, photo: SavedPhoto, source: SourceEvidence) {
        checked { repository(context).relink(photo, source) }
    }

    @Synchronized internal fun savedSession(context: Context): SavedEditSession? =
        checked { repository(context).session() }

    @Synchronized internal fun saveSession(context: Context, session: SavedEditSession) {
        // Like save, this reports failures through storageError instead of throwing.
        try {
            repository(context).saveSession(session)
        } catch (error: Exception) {
            reportSessionFailure(context, error)
        }
    }

    @Synchronized internal fun saveSessionIfCurrent(
        context: Context,
        session: SavedEditSession,
        isCurrent: () -> Boolean
    ) {
        // isCurrent runs while the lock is held, so no other EditStore call can run between the
        // check and the write.
        if (isCurrent()) saveSession(context, session)
    }

    /** Shows a capacity message for an oversized workbench and a generic save error otherwise. */
    internal fun reportSessionFailure(context: Context, error: Exception) {
        Log.e("EditStore", "Workbench save failed; prior session retained", error)
        // Chooses the capacity message only for an exact WORKBENCH_TOO_LARGE message; any other
        // error gets the generic one.
        failure.value = context.getString(
            if (error.message == "WORKBENCH_TOO_LARGE")
                R.string.photos_session_capacity_error else R.string.photos_session_save_error
        )
    }

    @Throws(IOException::class)
    @Synchronized internal fun closeForTests(context: Context) {
        // Uses the same canonical-path key as repository(), so the cached handle is found and
        // closed.
        handles.remove(File(context.filesDir, "photo-library").canonicalPath)?.close()
    }

    private fun stableKey(context: Context, uri: Uri): String {
        // A positive MediaStore id gives a key such as media-42. A missing, zero or negative id
        // falls back to a uri- key built from a hash of the URI text.
        val id = resolveMediaId(context, uri)?.takeIf { it > 0 }
        return if (id != null) "media-$id" else "uri-${hash16(uri.toString())}"
    }

    /** Returns the key that the legacy sidecar file for [uri] is stored under. */
    @Synchronized internal fun migrationKey(context: Context, uri: Uri): String =
        stableKey(context, uri)

    /**
     * Not wrapped in checked, so the declared exceptions reach the caller unchanged.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    @Synchronized internal fun captureMigrationCopy(
        context: Context,
        snapshots: File,
        bindings: List<LegacySourceBinding>,
        session: List<String>,
        currentPosition: Int?
    ): LegacyMigrationArchive = LegacyMigrationArchive.capture(
        directory(context),
        snapshots,
        bindings,
        session,
        currentPosition
    )

    /**
     * Returns null on any query failure, an empty cursor, or a result with no columns.
     */
    private fun resolveMediaId(context: Context, uri: Uri): Long? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)?.use {
            if (it.moveToFirst() && it.columnCount > 0) it.getLong(0) else null
        }
    } catch (error: Exception) {
        null
    }

    /**
     * Each digest byte becomes two lowercase hex digits, and the first 16 characters are kept,
     * which covers 8 of the 32 bytes.
     */
    private fun hash16(value: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(16)
}
