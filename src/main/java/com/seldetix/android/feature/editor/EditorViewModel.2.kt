package com.seldetix.android.feature.editor

import android.app.Application
import android.content.Context.MODE_PRIVATE
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.data.local.EditStore
import kotlinx.coroutines.Job

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val undoHistory = mutableMapOf<String, MutableList<String>>()
    private val redoHistory = mutableMapOf<String, MutableList<String>>()

    private var renderJob: Job? = null
    private var frameRenderJob: Job? = null
    private var lastHistoryKey: String? = null
    private var paramsUri: Uri? = null
    private var workbenchChanged = false
    private val isApplyingEditsState = mutableStateOf(false)
    private val editTransferErrorState = mutableStateOf<String?>(null)
    private val editTransferRevisionState = mutableStateOf(0)

    private var previewWorkRunning by previewWorkRunningState

    internal val editPresets by lazy {
        // The controller receives lambdas instead of values, so it always reads the current state.
        // The source falls back to paramsUri when no photo is current.
        EditPresetController(
            scope = viewModelScope,
            context = { getApplication() },
            params = { params },
            sourceUri = { currentUri ?: paramsUri },
            busy = { busy || isExporting || isBatchExporting || isApplyingEdits },
            isCropping = { isCropping },
            currentRecipe = { committedParams().recipe },
            sourceParams = { runCatching { engine?.params() }.getOrNull() },
            showMessage = { smartMessage = it },
            applyParams = ::applyParams,
        )
    }

    internal var isApplyingEdits: Boolean
        get() = isApplyingEditsState.value
        private set(value) { isApplyingEditsState.value = value }
    internal var editTransferError: String?
        get() = editTransferErrorState.value
        private set(value) { editTransferErrorState.value = value }
    internal var editTransferRevision: Int
        get() = editTransferRevisionState.value
        private set(value) { editTransferRevisionState.value = value }
    /**
     * Edit transfer needs a loaded photo and no other work in progress, preview renders included.
     */
    internal val canTransferEdits: Boolean
        get() = hasPhoto &&
            !busy &&
            !isExporting &&
            !isBatchExporting &&
            !isApplyingEdits &&
            !isCropping &&
            !previewWorkRunning

    var params by paramsState
        private set
    var engine by engineState
        private set
    var rendered by renderedState
    var lastResult by lastResultState
    var histogram by histogramState
        private set
    var sourceBitmap by sourceBitmapState

    // Film and paper stocks.
    var films by filmsState
        private set
    var papers by papersState
        private set

    var hasPhoto by hasPhotoState
        private set
    var isCropping by isCroppingState
    var cropAspect by cropAspectState

    var isExporting by isExportingState
        private set
    var isExportCommitCompleted by isExportCommitCompletedState
        private set

    // --- Export options ---
    private val exportPrefs = application.getSharedPreferences("export", MODE_PRIVATE)
    var exportFormat by exportFormatState
    var exportRes by exportResState
    /** Export color space. */
    var exportColorSpace by exportColorSpaceState
    /** JPEG export quality. */
    var jpegQuality by jpegQualityState
    private var keepCaptureState by keepCaptureStateState
    private var keepLocationState by keepLocationStateState
    /** Whether exports keep capture details; persisted on change. */
    var exportKeepCapture: Boolean
        get() = keepCaptureState
        set(value) {
            // The in-memory state changes first. apply() writes the preference asynchronously.
            keepCaptureState = value
            exportPrefs.edit().putBoolean("capture", value).apply()
        }
    /** Whether exports keep location data; persisted on change. */
    var exportKeepLocation: Boolean
        get() = keepLocationState
        set(value) {
            keepLocationState = value
            exportPrefs.edit().putBoolean("location", value).apply()
        }

    var recipes by recipesState
        private set
    private val smartPrefs = application.getSharedPreferences("smart_develop", MODE_PRIVATE)
    private var smartAutoState by smartAutoStateState
    private var smartStyleState by smartStyleStateState
    var smartImportRunning by smartImportRunningState
        private set
    var smartImportCompleted by smartImportCompletedState
        private set
    var smartImportTotal by smartImportTotalState
        private set
    private var smartQueueGeneration = 0L
    private var smartQueueJob: Job? = null

    /** Automatic smart development; turning it off cancels the queued run. */
    internal var smartAutoEnabled: Boolean
        get() = smartAutoState
        set(value) {
            smartAutoState = value
            smartPrefs.edit().putBoolean("automatic", value).apply()
            if (!value) {
                // Bumping the generation comes before the cancel, so a queued run can tell it is
                // stale even if cancellation does not reach it in time. The running flag is
                // cleared here because a cancelled run may never reset it.
                smartQueueGeneration++
                smartQueueJob?.cancel()
                smartImportRunning = false
            }
        }

    /** Smart development style; persisted on change. */
    internal var smartStyle: SmartDevelopStyle
        get() = smartStyleState
        set(value) {
            smartStyleState = value
            smartPrefs.edit().putString("style", value.id).apply()
        }
    var smartMessage by smartMessageState
        private set

    var log by logState
        private set
    var currentUri by currentUriState
        private set
    var photoInfo by photoInfoState
        private set
    var photos by photosState
        private set
    var batchExportSelection by batchExportSelectionState
        private set
    val selectedBatchExportPhotos: List<Uri>
        get() = photos.filter { batchExportSelection.contains(it) }
    var currentIndex by currentIndexState
        private set
    var thumbnails by thumbnailsState
        private set
    var developedPreviews by developedPreviewsState
        private set
    var galleryPreviews by galleryPreviewsState
        private set
    var galleryPreviewErrors by galleryPreviewErrorsState
        private set
    /** Photos opened for viewing. */
    var viewingPhotos by viewingPhotosState
        private set
    private var viewingImportRequests by viewingImportRequestsState

    /**
     * A counter, not a flag, so overlapping imports keep this true until the last one finishes.
     */
    val isImportingViewingPhotos: Boolean
        get() = viewingImportRequests > 0
    var viewingImportCompleted by viewingImportCompletedState
        private set
    var viewingImportTotal by viewingImportTotalState
        private set

    /** True while the batch export sweep is running. */
    var isBatchExporting by isBatchExportingState
        private set
    var busy by busyState
        private set
    /** Current render progress, if any. */
    var renderProgress by renderProgressState
        private set
    /** Current render stage, if any. */
    var renderStage by renderStageState
        private set
    var errorMessage by errorMessageState
        private set
    var dirty by dirtyState
        private set
    var canUndo by canUndoState
        private set
    var canRedo by canRedoState
        private set
    /** Readout text for the latitude control. */
    var latitudeReadout by latitudeReadoutState
        private set
    /** Whether the latitude adjustment can be applied. */
    var latitudeCanApply by latitudeCanApplyState
        private set
    /** Whether the current source is a RAW file. */
    var currentIsRaw by currentIsRawState
        private set
    /** Whether lens correction is active for the current source. */
    var lensCorrectionActive by lensCorrectionActiveState
        private set
    /** Name of the matched lens profile. */
    var matchedLens by matchedLensState
        private set

    /** Points every workbench reference from [previous] to [replacement]. */
    internal fun relinkWorkbenchSource(previous: Uri, replacement: Uri) {
        if (previous == replacement) return
        // The replacement may already be in the list, so distinct() keeps a single entry for it,
        // at the first position where either Uri appeared.
        photos = photos.map { if (it == previous) replacement else it }.distinct()
        // LinkedHashSet keeps the selection order and collapses the two Uris into one entry if
        // both were selected.
        batchExportSelection = batchExportSelection.mapTo(LinkedHashSet()) {
            if (it == previous) replacement else it
        }
        // History is keyed by the Uri string. Any history already stored under the replacement key
        // is overwritten, and nothing moves when the previous key has none.
        undoHistory.remove(previous.toString())?.let { undoHistory[replacement.toString()] = it }
        redoHistory.remove(previous.toString())?.let { redoHistory[replacement.toString()] = it }
        if (currentUri == previous) currentUri = replacement
        if (paramsUri == previous) paramsUri = replacement
        // indexOf gives -1 when the current Uri is not in the list. That value and a null current
        // Uri both become 0.
        currentIndex = currentUri?.let { photos.indexOf(it).coerceAtLeast(0) } ?: 0
        retainThumbnailRequests(photos.toSet())
        thumbnails = thumbnails - previous
        developedPreviews = developedPreviews - previous
        discardGalleryPreview(previous)
        // Cleared so the next history step does not reuse a key that may belong to the old Uri.
        lastHistoryKey = null
        refreshHistoryButtons()
        // An empty workbench is not persisted here.
        if (photos.isNotEmpty()) persistWorkbench()
    }

    /** Saves the current edit and the workbench again after a storage error. */
    internal fun retrySavedEdit() {
        // Saving is skipped while a render, export or edit transfer is running, so a retry cannot
        // overlap that work.
        if (busy || isExporting || isBatchExporting || isApplyingEdits) return
        EditStore.dismissStorageError()
        // The edit is saved only when the loaded params belong to the current photo. Otherwise one
        // photo's edit could be written under another photo's Uri.
        currentUri?.takeIf { it == paramsUri }?.let { uri ->
            EditStore.save(getApp(), uri, committedParams())
        }
        // The workbench is written again only if it has changed since it was last persisted.
        if (workbenchChanged) persistWorkbench()
    }

    private fun setRenderJob(value: Job?) {
        // Each job is also handed to preview-work tracking, which keeps previewWorkRunning and
        // canTransferEdits in step with the render.
        renderJob = value
        trackPreviewWork(value)
    }

    private fun setFrameRenderJob(value: Job?) {
        frameRenderJob = value
        trackPreviewWork(value)
    }
}
