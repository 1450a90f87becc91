/*
 * Backs a Compose saved-photos screen: every field the UI reads is snapshot state, and each action
 * launches a coroutine in the caller's scope. Page loads, photo opening, session restore and
 * source checks share the `load` job and the `loading` flag, and most entry points refuse to start
 * while another one runs. Source checks and relinks run in `sourceJob` and record `checkingAsset`.
 * Thumbnails are decoded at most two at a time through `reads`, downsampled to about 384 pixels
 * and cached in a small map that spares visible items.
 */
package com.seldetix.android.feature.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.library.SourceProbe
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class SavedPhotosController(
    internal val context: Context,
    private val scope: CoroutineScope
) {
    var filter by mutableStateOf(PhotoLibraryFilter())
        internal set
    var matchingCount by mutableStateOf(0L)
        internal set
    var totalCount by mutableStateOf(0L)
        internal set
    var photos by mutableStateOf<List<SavedPhoto>>(emptyList())
        internal set
    /**
     * A plain field, not snapshot state, so setting it triggers no recomposition; it holds the
     * photo chosen in `prepareRelink` until `relink` or `cancelRelinkPicker` clears it.
     */
    var pendingRelink: SavedPhoto? = null
        private set
    var loading by mutableStateOf(false)
        internal set
    var hasMore by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var sourceErrors by mutableStateOf<Map<String, String>>(emptyMap())
        internal set
    var thumbnails by mutableStateOf<Map<String, Bitmap>>(emptyMap())
        internal set
    var savedSession by mutableStateOf<SavedEditSession?>(null)
        internal set
    var sessionError by mutableStateOf<String?>(null)
        internal set
    var sourceMessage by mutableStateOf<String?>(null)
        internal set
    /**
     * Asset id of the photo whose source check or relink is running; `leave` reads it to decide
     * whether it may clear `loading` itself.
     */
    var checkingAsset by mutableStateOf<String?>(null)
        internal set
    var committingSource by mutableStateOf(false)
        internal set

    val organization = PhotoOrganizationController(
        context,
        scope,
        { fetch(append = false) }
    )

    val versions = EditVersionsController(context, scope)

    /**
     * The lambda tells the selection controller when the screen is idle: no load running, no album
     * change pending, no source job active and no photo being opened.
     */
    val selection = PhotoSelectionController(
        context,
        scope,
        { !loading && !organization.pending && sourceJob?.isActive != true && !opening },
        { fetch(append = false) }
    )

    internal var load: Job? = null
    internal var sourceJob: Job? = null
    /**
     * Two permits, so at most two coroutines holding this semaphore read content at once.
     */
    internal val reads = Semaphore(2)
    private val thumbJobs = mutableMapOf<String, Job>()
    /**
     * Ids currently on screen; `trimThumbnails` never evicts these.
     */
    private val visibleThumbnails = mutableSetOf<String>()

    /**
     * While true, `fetch`, `applyFilter` and `relink` do nothing, and the selection lambda reports
     * the screen as busy.
     */
    internal var opening = false

    fun applyFilter(value: PhotoLibraryFilter) {
        if (selection.active || selection.pending || sourceJob?.isActive == true || opening || organization.pending) {
            return
        }
        if (filter != value) {
            filter = value
            fetch(append = false)
        }
    }

    fun refresh() = fetch(append = false)

    var search by mutableStateOf("")
        private set

    fun updateSearch(value: String) {
        search = value
    }

    fun clearFilters() = applyFilter(PhotoLibraryFilter())

    fun openAlbums(photo: SavedPhoto) = organization.open(photo)

    fun more() {
        if (hasMore && !loading) {
            fetch(append = true)
        }
    }

    internal fun fetch(append: Boolean) {
        // The previous load is cancelled below, so its results are dropped. Appending starts at
        // the current list size: with 40 photos shown, the next page is requested from offset 40.
        if (selection.pending || sourceJob?.isActive == true || opening) {
            return
        }
        load?.cancel()
        loading = true
        error = null
        val offset = if (append) photos.size else 0
        // The filter is copied before launch, so a later change to `filter` cannot alter a request
        // that is already running.
        val requestFilter = filter
        // The job starts lazily and is started only after it is stored in `load`, so even a
        // dispatcher that runs it at once sees itself as the current job.
        load = scope.launch(start = CoroutineStart.LAZY) {
            runFetchRequest(requestFilter, append, offset)
        }
        load?.start()
    }

    fun thumbnail(photo: SavedPhoto) {
        // The id is marked visible before the early returns, so an already cached bitmap is also
        // protected from eviction.
        visibleThumbnails += photo.assetId
        if (thumbnails.containsKey(photo.assetId)) {
            return
        }
        val job = thumbJobs[photo.assetId]
        if (job?.isActive == true) {
            return
        }
        thumbJobs[photo.assetId] = scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    reads.withPermit {
                        decode(Uri.parse(photo.uri))
                    }
                }
                bitmap?.let {
                    // The map is copied rather than mutated so that Compose sees a new state
                    // value.
                    thumbnails = thumbnails.toMutableMap().apply { put(photo.assetId, it) }.trimThumbnails()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown, and any other decoding failure is ignored, leaving the
                // photo without a thumbnail.
                throw error
            } catch (_: Exception) {
            } finally {
                // Only the entry that still points to this job is removed, so a newer job started
                // after a cancel keeps its slot.
                if (thumbJobs[photo.assetId] == coroutineContext[Job]) {
                    thumbJobs.remove(photo.assetId)
                }
            }
        }
    }

    fun cancelThumbnail(id: String) {
        visibleThumbnails -= id
        thumbJobs.remove(id)?.cancel()
        thumbnails = thumbnails.trimThumbnails()
    }

    // Keeps at most 12 cached thumbnails, evicting the oldest ones that are not visible.
    private fun Map<String, Bitmap>.trimThumbnails(): Map<String, Bitmap> {
        val values = toMutableMap()
        // Keys are visited in insertion order. With 13 entries whose first two are visible, the
        // third is removed. When every entry is visible, the loop stops and the map may stay above
        // 12.
        while (values.size > 12) {
            val removable = values.keys.firstOrNull { it !in visibleThumbnails } ?: break
            values.remove(removable)
        }
        return values
    }

    fun open(photo: SavedPhoto, onReady: (Uri) -> Unit) {
        if (loading) {
            return
        }
        load?.cancel()
        loading = true
        // Setting `opening` blocks fetches and relinks until the open request ends.
        opening = true
        load = scope.launch(start = CoroutineStart.LAZY) {
            openRequest(photo, onReady)
        }
        load?.start()
    }

    fun prepareRelink(photo: SavedPhoto) {
        if (!loading) {
            pendingRelink = photo
        }
    }

    fun cancelRelinkPicker() {
        pendingRelink = null
    }

    fun leave() {
        selection.leave()
        versions.leave()
        val job = load
        // `load` is cleared before the cancel, so a cancelled job whose finally compares itself
        // with `load` leaves `loading` alone.
        load = null
        opening = false
        job?.cancel()
        // While a source check is running, `loading` is left to `cancelSourceCheck`, which resets
        // it only if a source job existed.
        if (checkingAsset == null) {
            loading = false
        }
        cancelSourceCheck()
    }

    fun cancelSourceCheck() {
        // Does nothing while a source result is being committed, so that work is never
        // interrupted.
        if (committingSource) {
            return
        }
        val job = sourceJob
        sourceJob = null
        checkingAsset = null
        if (job != null) {
            loading = false
        }
        job?.cancel()
    }

    fun checkSource(photo: SavedPhoto) = sourceOperation(photo) {
        val evidence = inspect(Uri.parse(photo.uri))
        // A cancel during inspection stops here, before anything is committed. Once the commit
        // starts, it runs under `NonCancellable` and finishes even if the job is cancelled.
        coroutineContext.ensureActive()
        withContext(NonCancellable) {
            commitSource(photo, evidence)
        }
    }

    fun relink(
        uri: Uri,
        onRelink: (Uri, Uri) -> Unit,
        persistentAccess: Boolean = true
    ) {
        // The pending target is taken and cleared before the busy checks, so a relink that is
        // refused here also discards the pick.
        val target = pendingRelink
        if (target == null) {
            error = context.getString(R.string.photos_source_selection_expired)
            return
        }
        pendingRelink = null
        if (sourceJob?.isActive == true || opening) {
            return
        }
        load?.cancel()
        // `loading` is reset because `sourceOperation` returns without doing anything while
        // `loading` is true.
        loading = false
        sourceOperation(target) {
            val evidence = inspect(uri)
            coroutineContext.ensureActive()
            withContext(NonCancellable) {
                relinkSource(onRelink, target, uri, persistentAccess, evidence)
            }
        }
    }

    fun restoreSession(onRestore: (SavedEditSession) -> Unit) {
        if (loading) {
            return
        }
        load?.cancel()
        loading = true
        load = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val session = withContext(Dispatchers.IO) { loadSavedSession() }
                // The result is stored even when it is null, so an empty store also clears any
                // earlier session. `onRestore` runs only if the session has at least one photo.
                savedSession = session
                if (session?.photos?.isNotEmpty() == true) {
                    onRestore(session)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                error = context.getString(R.string.photos_session_load_error)
            } finally {
                // Only the current job clears `loading`, so a request that replaced this one keeps
                // ownership of the flag.
                if (load == coroutineContext[Job]) {
                    loading = false
                }
            }
        }
        load?.start()
    }

    private fun sourceOperation(photo: SavedPhoto, action: suspend () -> Unit) {
        if (loading) {
            return
        }
        load?.cancel()
        loading = true
        checkingAsset = photo.assetId
        sourceMessage = null
        // Started lazily like `load`, so `sourceJob` is assigned before the body runs.
        sourceJob = scope.launch(start = CoroutineStart.LAZY) {
            sourceOperation(action, photo)
        }
        sourceJob?.start()
    }

    // Probes the source on the IO dispatcher, aborting as soon as the caller is cancelled.
    private suspend fun inspect(uri: Uri): SourceEvidence = withContext(Dispatchers.IO) {
        // The callback checks the context of this IO block, which is cancelled together with the
        // caller, so `ensureActive` there throws `CancellationException` during the probe.
        val probeContext = coroutineContext
        SourceProbe.inspect(context, uri) {
            probeContext.ensureActive()
        }
    }

    internal suspend fun replaceRow(assetId: String) {
        val current = withContext(Dispatchers.IO) { EditStore.savedPhoto(context, assetId) }
            ?: throw IllegalStateException("EDIT_MISSING")
        photos = photos.map { item ->
            if (item.assetId == assetId) {
                current
            } else {
                item
            }
        }
    }

    internal fun sourceFailure(error: Exception): String {
        // The cause chain is followed to its root, so
        // `RuntimeException(IllegalStateException("SOURCE_RELINKED"))` maps to the stale-source
        // text. An unknown or null message gets the generic error.
        return when (generateSequence<Throwable>(error) { it.cause }.last().message) {
            "SOURCE_CONTENT_CHANGED" -> context.getString(R.string.photos_source_changed)
            "EDIT_TARGET_CHANGED" -> context.getString(R.string.photos_source_stale)
            "SOURCE_ALREADY_REGISTERED" -> context.getString(R.string.photos_source_conflict)
            "SOURCE_BASELINE_MISSING" -> context.getString(R.string.photos_source_baseline_missing)
            "SOURCE_RELINKED" -> context.getString(R.string.photos_source_stale)
            else -> context.getString(R.string.photos_source_error)
        }
    }

    internal fun decode(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        // The first pass reads only the dimensions. The sample size doubles until the longer side
        // fits within 384: for 4000×3000 it goes 1, 2, 4, 8, 16, giving about 250×188.
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
            }
            while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 384) {
                options.inSampleSize *= 2
            }
            return context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
        }
        // When no dimensions could be read, the EXIF embedded thumbnail is used instead. The
        // method returns null if the stream cannot be opened or there is no such thumbnail.
        val embedded = context.contentResolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).thumbnail
        } ?: return null
        val embeddedBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(embedded, 0, embedded.size, embeddedBounds)
        val embeddedOptions = BitmapFactory.Options().apply {
            inSampleSize = 1
        }
        // If the embedded bytes cannot be decoded, the bounds stay negative, the sample size stays
        // 1 and the final decode returns null.
        while (max(embeddedBounds.outWidth, embeddedBounds.outHeight) / embeddedOptions.inSampleSize > 384) {
            embeddedOptions.inSampleSize *= 2
        }
        return BitmapFactory.decodeByteArray(embedded, 0, embedded.size, embeddedOptions)
    }
}
