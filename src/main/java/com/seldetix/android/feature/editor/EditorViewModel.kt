/*
 * Keeps and drives the state of a photo editor: a workbench list of photo URIs, the open photo's
 * edit parameters, per-photo undo and redo stacks, and the preview, analysis, smart develop and
 * export work that runs on coroutines against a native engine client. The UI reads Compose mutable
 * state. Background work is tagged with counters such as photoGeneration and renderGeneration,
 * which invalidatePhotoWork and openFrame bump, so a result computed for an older photo or frame
 * is dropped instead of published. Edits flow from the change and finish methods into
 * scheduleGrade or scheduleRender. These record history, save the photo's sidecar through
 * EditStore, and start a new job only when none is active, or after cancelling the current one for
 * an immediate render. Exports capture the parameters and options up front, raise flags that block
 * most other calls, and publish files through ExportPublisher, calling checkExportCancellation
 * between steps.
 */
package com.seldetix.android.feature.editor

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.R
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.DisplayP3Icc
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditGroup
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.core.model.ExportRecipe
import com.seldetix.android.core.model.HalationModel
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.export.ExportCoordinator
import com.seldetix.android.data.export.ExportMetadata
import com.seldetix.android.data.export.ExportPublisher
import com.seldetix.android.data.export.JpegRowWriter
import com.seldetix.android.data.export.PngRowWriter
import com.seldetix.android.data.export.Rgba16Bitmap
import com.seldetix.android.data.export.TiffWriter
import com.seldetix.android.data.image.OriginalPreview
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.data.local.RecipeStore
import com.seldetix.android.data.metadata.DateImprintMetadata
import com.seldetix.android.engine.CameraWhiteBalance
import com.seldetix.android.engine.ColorPipeline
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.EngineTaskQueue
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Histogram
import com.seldetix.android.engine.LensProfile
import com.seldetix.android.engine.LensProfileStore
import com.seldetix.android.engine.NativeRawImage
import com.seldetix.android.engine.NativeRenderResult
import com.seldetix.android.engine.RawDecodeCancellation
import com.seldetix.android.engine.RawDecodeResult
import com.seldetix.android.engine.RawDecoder
import com.seldetix.android.engine.Rgba16Source
import com.seldetix.android.engine.SpkResult
import com.seldetix.android.engine.Stock
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.engine.host.RenderHostLease
import com.seldetix.android.feature.gallery.SavedPhotosController
import com.seldetix.android.feature.lighttable.LightTableProjectsController
import com.seldetix.android.feature.lighttable.TableOutputController
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * AndroidViewModel supplies the Application that serves as the context for stores, resolvers and
 * preferences here, so the model holds no Activity.
 */
class EditorViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Holds a constant and two helpers used by the view model; trackPreviewWorkRefresh takes the
     * model as a parameter because companion members have no instance of their own.
     */
    private companion object {
        const val GALLERY_PREVIEW_CACHE_SIZE = 6

    // Per-channel zone offset: red and blue move in opposite directions with warmth,
    // green follows the tint.
    private fun zone(warmth: Float, tint: Float): FloatArray {
      return floatArrayOf(0.18f * warmth, tint * -0.12f, warmth * -0.18f)
    }

    /**
     * Recomputes previewWorkRunning from the four preview jobs, so the flag is true while any
     * render, frame render, grade or camera white balance job is active; canTransferEdits reads it
     * to block edit transfers during preview work.
     */
    private fun trackPreviewWorkRefresh(model: EditorViewModel) {
      model.previewWorkRunning =
        model.renderJob?.isActive == true || model.frameRenderJob?.isActive == true ||
          model.gradeJob?.isActive == true || model.cameraWbJob?.isActive == true
    }
    }

    internal val app: Application get() = getApplication()
    /**
     * The three controllers are built on first use and share viewModelScope, so their coroutines
     * end when this view model is cleared.
     */
    internal val savedPhotos by lazy { SavedPhotosController(app, viewModelScope) }
    internal val lightTableProjects by lazy { LightTableProjectsController(app, viewModelScope) }
    internal val tableOutput by lazy { TableOutputController(app, viewModelScope) }

    /** Saves the open photo's sidecar, unless a load, export or edit transfer is running. */
    internal fun prepareVersionBoundary() {
        // The sidecar is skipped in those states because that work owns or may be replacing the
        // params; exportTableProject calls this before raising isExporting so the save still
        // happens there.
        if (!busy && !isExporting && !isBatchExporting && !isApplyingEdits) saveCurrentSidecar()
    }

    /**
     * Stores the workbench session; persistWorkbench is its only writer in this file.
     */
    private val sessionPersistence by lazy { EditSessionPersistence(app, viewModelScope) }
    internal val editPresets by lazy { EditPresetController(app, viewModelScope) }

    /**
     * Set once the workbench has been saved in this session; retrySavedEdit uses it to decide
     * whether the workbench must be saved again as well.
     */
    private var workbenchChanged = false

    /** Persists workbench order, cursor and batch selection. */
    private fun persistWorkbench() {
        workbenchChanged = true
        // The cursor is stored as the URI string rather than the index, and restoreWorkbench looks
        // it up again with indexOf; an out-of-range index stores null.
        val current = photos.getOrNull(currentIndex)?.toString()
        // A LinkedHashSet keeps the selection's iteration order in the saved form.
        val selected = batchExportSelection.mapTo(LinkedHashSet()) { it.toString() }
        sessionPersistence.save(photos.map(Uri::toString), current, selected)
    }

    /**
     * Replaces the workbench with a saved session, drops cached previews of photos
     * no longer in it and opens the session's current photo. Ignored while work is
     * running or when the session has no photos.
     */
    internal fun restoreWorkbench(session: SavedEditSession) {
        if (busy || isExporting || isBatchExporting || isApplyingEdits) return
        if (session.photos.isEmpty()) return
        val photoUris = session.photos.map(Uri::parse)
        // The sidecar of the photo being left is written while currentUri still names it, before
        // photos and currentIndex change.
        saveCurrentSidecar()
        photos = photoUris
        // A current entry missing from the list gives indexOf -1, which coerceAtLeast turns into
        // 0, so the first photo opens; the empty-list case has already returned.
        currentIndex = session.photos.indexOf(session.current).coerceAtLeast(0)
        batchExportSelection = session.selected.map(Uri::parse).toSet()
        // Thumbnail jobs and the three preview caches are trimmed to the restored list, so bitmaps
        // of dropped photos are no longer held here.
        retainThumbnailRequests(photoUris.toSet())
        thumbnails = thumbnails.filterKeys { it in photos }
        developedPreviews = developedPreviews.filterKeys { it in photos }
        galleryPreviews = galleryPreviews.filterKeys { it in photos }
        // openPhoto invalidates the previous photo's work and loads the new one asynchronously;
        // persistWorkbench then writes the restored state back.
        openPhoto(photoUris[currentIndex])
        persistWorkbench()
    }

    /**
     * Per-photo undo stacks of parameter JSON keyed by historyKey; the bottom entry is the state
     * the photo was seeded with, so undo is possible only while a stack holds more than one entry.
     * redoHistory holds states popped by undo, newest last.
     */
    internal val undoHistory = mutableMapOf<String, MutableList<String>>()
    internal val redoHistory = mutableMapOf<String, MutableList<String>>()
    /**
     * Key and time of the last recorded edit; recordHistory merges an edit into the top entry when
     * the same key was edited less than 350 ms earlier, and setting lastHistoryKey to null forces
     * the next edit into a new entry.
     */
    internal var lastHistoryKey: String? = null
    private var lastHistoryEditMs: Long = 0L
    /**
     * While true, recordHistory does nothing; restoreHistory holds it around the calls it makes so
     * that applying an undo or redo is not recorded as a new edit.
     */
    internal var suppressHistory = false
    /**
     * Values captured when a color, mixer, wheel or curve drag starts; a non-null start marks a
     * drag in progress, and committedParams substitutes it so history and saves see the pre-drag
     * state until the finish call.
     */
    private var colorStart: ColorAdjustments? = null
    private var mixerStart: ChannelMixer? = null
    private var wheelStart: ColorWheels? = null
    private var curveStart: ToneCurves? = null
    /**
     * The unreadable string each group held at drag start, restored together with the start value
     * when the drag is cancelled.
     */
    private var colorStartUnreadable: String? = null
    private var mixerStartUnreadable: String? = null
    private var wheelStartUnreadable: String? = null
    private var curveStartUnreadable: String? = null
    /**
     * pendingPreview is the preview being graded, claimed by updateResult and cleared when it is
     * published or fails; pendingFrame is the newest frame waiting for an engine.
     */
    internal var pendingPreview: PendingPreview? = null
    internal var pendingFrame: PendingFrame? = null
    /**
     * The four tracked preview jobs (render, frame render, grade, camera white balance) are
     * assigned through setters that refresh previewWorkRunning.
     */
    private var renderJob: kotlinx.coroutines.Job? = null
    private var frameRenderJob: kotlinx.coroutines.Job? = null
    internal var stockPreviewJob: kotlinx.coroutines.Job? = null
    internal var photoLoadJob: kotlinx.coroutines.Job? = null
    private var developedPreviewJob: Job? = null
    private var engineCreateJob: Job? = null
    private var smartApplyJob: Job? = null
    /**
     * Incremented by invalidatePhotoWork whenever the open photo changes or is cleared; async work
     * captures it at launch and drops its result once it no longer matches. It is volatile because
     * decode cancellation checks read it and may run on other threads.
     */
    @Volatile
    internal var photoGeneration: Long = 0L

    /**
     * The export task currently publishing; exportPublisher's callbacks report the prepared output
     * to it and ask it to verify the source before commit.
     */
    @Volatile
    internal var activeExportTask: ExportCoordinator.Task? = null

    /**
     * Set by the cancel calls and read by checkExportCancellation and by the export decode
     * cancellation; each export entry point resets it to false before starting.
     */
    @Volatile
    internal var exportCancelRequested = false

    /**
     * Set in onCleared so long decodes and exports stop once the view model is gone.
     */
    @Volatile
    internal var cleared = false

    /**
     * True only while a table export's native render runs; cancelTableProjectExport cancels the
     * engine only then.
     */
    @Volatile
    internal var tableNativeRendering = false

    /** Thrown when an export is cancelled or the view model has been cleared. */
    internal class ExportCancelled : java.util.concurrent.CancellationException("Export cancelled")

    internal fun checkExportCancellation() {
        /**
         * Export code calls this between steps; ExportCancelled extends the JVM
         * CancellationException, which coroutines treat as cancellation rather than as a failure.
         */
        if (exportCancelRequested || cleared) throw ExportCancelled()
    }

    /**
     * renderRequest counts scheduled renders and publishedRenderRequest records the request of the
     * last preview shown; when they differ, pendingPreviewWork treats the render as unfinished.
     */
    internal var renderRequest = 0L
    internal var publishedRenderRequest = 0L
    /**
     * Bumped by openFrame and invalidatePhotoWork; renderFrame and updateResult drop a frame or
     * preview carrying an older value.
     */
    @Volatile
    internal var renderGeneration = 0L
    /**
     * Counts grade requests from scheduleGrade, including those made while a grade job is already
     * running.
     */
    internal var gradeRequest = 0L
    internal var gradeGeneration = 0L
    /**
     * The photo the current params were loaded for; saveCurrentSidecar and retrySavedEdit write
     * params only when it equals currentUri.
     */
    internal var paramsUri: Uri? = null
    internal var sourceExif: ExifInterface? = null
    /**
     * Size of the linear frame in previewLinear, 0 while no photo is open; runExportAction
     * captures these together with the frame.
     */
    internal var previewW = 0
    internal var previewH = 0
    internal var previewLinear: FloatArray? = null
    /**
     * Camera-to-XYZ matrix cached for the open RAW; decodeRaw and openExportSource reuse it only
     * for the current photo, which spares a metadata read or an extra decode.
     */
    internal var rawCamXyz: FloatArray? = null
    /**
     * Engine work is dispatched through this queue; engineDispatcher is its dispatcher and
     * renderTaskState reads its snapshot.
     */
    internal val engineTasks = EngineTaskQueue()
    private var smartQueueJob: kotlinx.coroutines.Job? = null
    /**
     * Bumped when a smart queue starts or is stopped; a running queue compares it before each
     * photo and in its finally block, so a replaced queue does not touch the progress state.
     */
    internal var smartQueueGeneration = 0L
    internal val renderCache by lazy { ExportRenderCache.get(app.applicationContext) }
    internal val engineDispatcher: CoroutineDispatcher = engineTasks.dispatcher
    private val isApplyingEditsState = mutableStateOf(false)
    /**
     * True while an edit transfer runs; most editing entry points return early while it is set.
     */
    internal var isApplyingEdits by isApplyingEditsState

    private val editTransferErrorState = mutableStateOf<String?>(null)
    /**
     * Message shown when an edit transfer is refused; cleared when a new transfer preview or apply
     * starts.
     */
    var editTransferError by editTransferErrorState
    private val editTransferRevisionState = mutableStateOf(0)
    var editTransferRevision by editTransferRevisionState
    private val previewWorkRunningState = mutableStateOf(false)
    /**
     * Written only by trackPreviewWorkRefresh, from the state of the four preview jobs.
     */
    var previewWorkRunning by previewWorkRunningState
        private set
    /**
     * Lens profile matched for the open RAW; while it is null, toggleLensCorrection reports an
     * error and changes nothing.
     */
    internal var matchedLensProfile: com.seldetix.android.engine.LensProfile? = null


    private val paramsState = mutableStateOf(EditorParams())
    /**
     * The open photo's edit parameters. Many edits change fields of this object in place, which
     * does not notify Compose because only reassignment does, so most of those callers follow with
     * scheduleRender or scheduleGrade.
     */
    var params by paramsState
        internal set

    private val engineState = mutableStateOf<EngineClient?>(null)
    /**
     * Set once createEngine completes and set to null in onCleared; most render, analysis and
     * export calls return early while it is null.
     */
    var engine by engineState
        internal set

    private val renderedState = mutableStateOf<Bitmap?>(null)
    /**
     * The last published preview bitmap; publishPreview sets it together with lastResult and the
     * histogram.
     */
    var rendered by renderedState

    private val lastResultState = mutableStateOf<SpkResult?>(null)
    var lastResult by lastResultState

    private val histogramState = mutableStateOf<Histogram?>(null)
    var histogram by histogramState
        internal set

    private val sourceBitmapState = mutableStateOf<Bitmap?>(null)
    /**
     * Display bitmap of the open photo; beginCrop and applySmartDevelop need it, and
     * decodeRawAndOpen prefers it over converting the decoded RAW.
     */
    var sourceBitmap by sourceBitmapState

    private val filmsState = mutableStateOf<List<Stock>>(emptyList())
    /**
     * Film and paper stock lists; selectFilm and selectPaper validate ids and pairings against
     * them.
     */
    var films by filmsState
        internal set
    private val papersState = mutableStateOf<List<Stock>>(emptyList())
    var papers by papersState
        internal set

    private val hasPhotoState = mutableStateOf(false)
    var hasPhoto by hasPhotoState
        internal set

    private val isCroppingState = mutableStateOf(false)
    var isCropping by isCroppingState

    /**
     * Crop rectangle as x, y, width and height captured by beginCrop, so cancelCrop can restore
     * it.
     */
    private var cropEditStart: FloatArray? = null

    /**
     * Label of the chosen crop aspect; the code sets the first label for a full-frame rectangle
     * and the second for any other rectangle.
     */
    private val cropAspectState = mutableStateOf("原始")
    var cropAspect by cropAspectState

    /**
     * Parameter changes from the last valid latitude fit; applyLatitude consumes it once.
     */
    private var latitudeDelta: JSONObject? = null

    private val isExportingState = mutableStateOf(false)
    var isExporting by isExportingState
        internal set
    private val isExportCommitCompletedState = mutableStateOf(false)
    /**
     * Set by exportPublisher once the output is committed; from then on cancelRender and
     * cancelTableProjectExport ignore cancel requests.
     */
    internal var isExportCommitCompleted by isExportCommitCompletedState

    private val exportFormatState = mutableStateOf("JPEG")
    var exportFormat by exportFormatState

    /**
     * Long-edge limit for exports in pixels; decodeBitmapForExport and resizeRaw treat 0 as no
     * limit.
     */
    private val exportResState = mutableStateOf(2560)
    var exportRes by exportResState

    private val exportColorSpaceState = mutableStateOf("sRGB")
    var exportColorSpace by exportColorSpaceState

    private val jpegQualityState = mutableStateOf(95)
    var jpegQuality by jpegQualityState

    /**
     * The two metadata switches start from stored preferences and are exposed through
     * exportKeepCapture and exportKeepLocation, whose setters write back to the same file.
     */
    private val exportPreferences = app.getSharedPreferences("export_metadata", Context.MODE_PRIVATE)
    private var keepCaptureState by mutableStateOf(exportPreferences.getBoolean("capture", true))
    private var keepLocationState by mutableStateOf(exportPreferences.getBoolean("location", false))

    /**
     * Export recipes are loaded once at construction; saveRecipe writes the whole list back.
     */
    private val recipesState = mutableStateOf(RecipeStore.load(app))
    var recipes: List<ExportRecipe> by recipesState

    private val smartPreferences = app.getSharedPreferences("smart_develop", Context.MODE_PRIVATE)
    /**
     * Smart develop settings also start from stored preferences; a missing style falls back to the
     * default id passed to getString.
     */
    private var smartAutoState by mutableStateOf(
        smartPreferences.getBoolean("automatic", true)
    )
    private var smartStyleState by mutableStateOf(
        SmartDevelopStyle.from(smartPreferences.getString("style", "cinema") ?: "")
    )
    /**
     * Progress of the automatic smart develop queue run by queueSmartDevelop.
     */
    private val smartImportRunningState = mutableStateOf(false)
    var smartImportRunning: Boolean by smartImportRunningState
    private val smartImportCompletedState = mutableStateOf(0)
    var smartImportCompleted: Int by smartImportCompletedState
    private val smartImportTotalState = mutableStateOf(0)
    var smartImportTotal: Int by smartImportTotalState
    private val smartMessageState = mutableStateOf("")
    var smartMessage: String by smartMessageState
    /**
     * Serialises ensureSmartParams, so two calls cannot analyse and save at the same time.
     */
    private val smartAnalysisMutex = Mutex()
    /**
     * URIs whose stored params were just created by smart develop; seedHistory removes an entry
     * and puts the neutral state below that photo's smart result.
     */
    internal val freshlySmartDeveloped = mutableSetOf<Uri>()

    private val logState = mutableStateOf("（未创建引擎）\n")
    /**
     * Text log, kept to its last 32,768 characters by append.
     */
    var log by logState
        private set

    private val currentUriState = mutableStateOf<Uri?>(null)
    /**
     * URI of the photo on screen; it is set before the photo has loaded, so hasPhoto is the flag
     * that says the parameters are usable.
     */
    internal var currentUri by currentUriState



    private val photoInfoState = mutableStateOf<List<Pair<String, String>>>(emptyList())
    /**
     * Label and value pairs describing the open photo, cleared with the rest of the photo state.
     */
    internal var photoInfo  by photoInfoState

    private val photosState = mutableStateOf<List<Uri>>(emptyList())
    /**
     * Workbench photo list in display order; its setter is private, so membership changes go
     * through the methods below, which also trim caches and save the workbench.
     */
    var photos  by photosState
        private set
    private val batchExportSelectionState = mutableStateOf<Set<Uri>>(emptySet())
    /**
     * Photos chosen for batch export; selectedBatchExportPhotos reads them in workbench order.
     */
    var batchExportSelection  by batchExportSelectionState
        private set
    private val currentIndexState = mutableStateOf(0)
    /**
     * Position of the current photo in photos when it came from the workbench.
     */
    var currentIndex  by currentIndexState
        private set
    private val thumbnailsState = mutableStateOf<Map<Uri, Bitmap>>(emptyMap())
    /**
     * Bitmap caches keyed by photo; they are trimmed when photos leave the workbench and recycled
     * in onCleared.
     */
    var thumbnails  by thumbnailsState
        internal set
    private val developedPreviewsState = mutableStateOf<Map<Uri, Bitmap>>(emptyMap())
    var developedPreviews  by developedPreviewsState
        internal set

    private val galleryPreviewsState = mutableStateOf<Map<Uri, Bitmap>>(emptyMap())
    var galleryPreviews  by galleryPreviewsState
        internal set
    private val galleryPreviewErrorsState = mutableStateOf<Map<Uri, String>>(emptyMap())
    var galleryPreviewErrors  by galleryPreviewErrorsState
        internal set
    /**
     * Loading jobs per URI, so a repeated request for the same photo is skipped and a removed
     * photo's job can be cancelled.
     */
    internal val galleryPreviewJobs = mutableMapOf<Uri, kotlinx.coroutines.Job>()
    internal val thumbnailJobs = mutableMapOf<Uri, kotlinx.coroutines.Job>()
    internal val galleryPreviewDecodeMutex = Mutex()

    private val viewingPhotosState = mutableStateOf<List<Pair<String, Bitmap>>>(emptyList())
    /**
     * Photos of the viewing set as URI string and bitmap pairs; removeViewingPhoto and
     * loadGalleryPreview match them by that string.
     */
    var viewingPhotos  by viewingPhotosState
        internal set
    private val viewingImportRequestsState = mutableStateOf(0)
    /**
     * Count of viewing imports in progress; isImportingViewingPhotos is true while it is above
     * zero.
     */
    var viewingImportRequests  by viewingImportRequestsState
        internal set
    internal val viewingImportMutex = Mutex()
    private val viewingImportCompletedState = mutableStateOf(0)
    var viewingImportCompleted  by viewingImportCompletedState
        internal set
    private val viewingImportTotalState = mutableStateOf(0)
    var viewingImportTotal  by viewingImportTotalState
        internal set

    private val isBatchExportingState = mutableStateOf(false)
    var isBatchExporting  by isBatchExportingState
        internal set
    private val busyState = mutableStateOf(false)
    /**
     * Raised while a photo loads, the engine is created, a frame renders or an analysis runs; many
     * entry points refuse to start while it is true.
     */
    var busy  by busyState
        internal set
    private val renderProgressState = mutableStateOf<Float?>(null)
    /**
     * Progress in percent, or null for indeterminate; cancelRender reads 100 as the point where a
     * single export can no longer be cancelled.
     */
    var renderProgress  by renderProgressState
        internal set
    private val renderStageState = mutableStateOf("")
    var renderStage  by renderStageState
        internal set

    private val errorMessageState = mutableStateOf<String?>(null)
    var errorMessage by errorMessageState

    private val dirtyState = mutableStateOf(false)
    /**
     * Set by render and grade requests and cleared when a frame opens or the photo state is
     * cleared.
     */
    var dirty
            by dirtyState
        internal set

    private val canUndoState = mutableStateOf(false)
    /**
     * Recomputed by refreshHistoryButtons from the stacks under the current history key.
     */
    var canUndo: Boolean
            by canUndoState
    private val canRedoState = mutableStateOf(false)
    var canRedo: Boolean
            by canRedoState

    private val latitudeReadoutState = mutableStateOf<String?>(null)
    /**
     * Text result of the last latitude measurement, kept until the photo state is cleared.
     */
    var latitudeReadout: String?
            by latitudeReadoutState
    private val latitudeCanApplyState = mutableStateOf(false)
    var latitudeCanApply: Boolean
            by latitudeCanApplyState
        private set
    /** 预览源色彩空间 */
    internal var previewInputColorSpace: String = "sRGB"
    /** 当前输出色彩空间 */
    internal var resultColorSpace: String = "sRGB"
    private val currentIsRawState = mutableStateOf(false)
    /**
     * True for RAW photos; camera white balance and lens correction changes re-decode only when it
     * is set.
     */
    internal var currentIsRaw: Boolean  by currentIsRawState

    private val lensCorrectionActiveState = mutableStateOf(true)
    /**
     * Whether RAW previews apply the matched lens profile; captureExportOptions copies it into the
     * export options.
     */
    internal var lensCorrectionActive: Boolean  by lensCorrectionActiveState
    private val matchedLensState = mutableStateOf<String?>(null)
    internal var matchedLens  by matchedLensState


    /**
     * Edit transfers need an open photo and no loading, export, transfer, crop or preview work;
     * applyEditTransfer checks this before starting.
     */
    internal val canTransferEdits: Boolean
        get() = hasPhoto &&
            !busy &&
            !isExporting &&
            !isBatchExporting &&
            !isApplyingEdits &&
            !isCropping &&
            !previewWorkRunning
    // --- Export options ---
    private val exportPrefs = application.getSharedPreferences("export_metadata", MODE_PRIVATE)
    /** Whether exports keep capture details; persisted on change. */
    var exportKeepCapture: Boolean
        get() = keepCaptureState
        set(value) {
            keepCaptureState = value
            // apply writes asynchronously, so saving the setting does not block the caller.
            exportPrefs.edit().putBoolean("capture", value).apply()
        }
    /** Whether exports keep location data; persisted on change. */
    var exportKeepLocation: Boolean
        get() = keepLocationState
        set(value) {
            keepLocationState = value
            exportPrefs.edit().putBoolean("location", value).apply()
        }

    private val smartPrefs = application.getSharedPreferences("smart_develop", MODE_PRIVATE)

    /** Automatic smart development; turning it off cancels the queued run. */
    internal var smartAutoEnabled: Boolean
        get() = smartAutoState
        set(value) {
            smartAutoState = value
            smartPrefs.edit().putBoolean("automatic", value).apply()
            if (!value) {
                // The generation is bumped before the cancel, so the running queue's finally block
                // skips its updates and the flag cleared here stays false.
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
            // The style is stored by its id, the form the initial read passes to
            // SmartDevelopStyle.from.
            smartPrefs.edit().putString("style", value.id).apply()
        }
    /**
     * Filters photos rather than reading the set, so batch exports follow the workbench order.
     */
    val selectedBatchExportPhotos: List<Uri>
        get() = photos.filter { batchExportSelection.contains(it) }

    val isImportingViewingPhotos: Boolean
        get() = viewingImportRequests > 0

    /** Points every workbench reference from [previous] to [replacement]. */
    internal fun relinkWorkbenchSource(previous: Uri, replacement: Uri) {
        if (previous == replacement) return
        // distinct drops the entry when the replacement was already in the list, keeping the first
        // occurrence.
        photos = photos.map { if (it == previous) replacement else it }.distinct()
        batchExportSelection = batchExportSelection.mapTo(LinkedHashSet()) {
            if (it == previous) replacement else it
        }
        // Undo and redo stacks move to the new key, so history survives the relink.
        undoHistory.remove(previous.toString())?.let { undoHistory[replacement.toString()] = it }
        redoHistory.remove(previous.toString())?.let { redoHistory[replacement.toString()] = it }
        if (currentUri == previous) currentUri = replacement
        if (paramsUri == previous) paramsUri = replacement
        // The index is recomputed because the list may have shrunk; a current photo outside the
        // list falls back to 0.
        currentIndex = currentUri?.let { photos.indexOf(it).coerceAtLeast(0) } ?: 0
        retainThumbnailRequests(photos.toSet())
        thumbnails = thumbnails - previous
        developedPreviews = developedPreviews - previous
        discardGalleryPreview(previous)
        // Clearing the key stops the next edit from merging into an entry recorded under the old
        // URI.
        lastHistoryKey = null
        refreshHistoryButtons()
        // An empty workbench is not saved here.
        if (photos.isNotEmpty()) persistWorkbench()
    }

    /** Saves the current edit and the workbench again after a storage error. */
    internal fun retrySavedEdit() {
        if (busy || isExporting || isBatchExporting || isApplyingEdits) return
        EditStore.dismissStorageError()
        // The edit is saved only when the params belong to the current photo, and committedParams
        // keeps an unfinished drag out of the saved state.
        currentUri?.takeIf { it == paramsUri }?.let { uri ->
            EditStore.save(app, uri, committedParams())
        }
        // The workbench is written again only if it has been saved before in this session.
        if (workbenchChanged) persistWorkbench()
    }

    /**
     * renderJob and frameRenderJob are assigned through these setters, so previewWorkRunning
     * follows each new job.
     */
    private fun setRenderJob(value: Job?) {
        renderJob = value
        trackPreviewWork(value)
    }

    private fun setFrameRenderJob(value: Job?) {
        frameRenderJob = value
        trackPreviewWork(value)
    }

  /**
   * The field is assigned before trackPreviewWork runs, so the refresh already sees the new job.
   */
  internal var gradeJob: Job? = null
    private set(value) {
      field = value
      trackPreviewWork(value)
    }
  private var cameraWbJob: Job? = null
    set(value) {
      field = value
      trackPreviewWork(value)
    }

  // Refreshes the busy flag now and again on the main thread once the job completes.
  private fun trackPreviewWork(job: Job?) {
    trackPreviewWorkRefresh(this)
    // A completion handler runs on whichever thread completes the job, so the refresh is posted to
    // the main dispatcher, where the Compose state is written.
    job?.invokeOnCompletion {
      viewModelScope.launch(Dispatchers.Main.immediate) { trackPreviewWorkRefresh(this@EditorViewModel) }
    }
  }

  /**
   * Counters of the shared export render cache, read for display.
   */
  internal fun getExportCacheStats(): ExportRenderCache.Stats = renderCache.stats
  internal val renderTaskState: EngineTaskQueue.Snapshot get() = engineTasks.snapshot.value
  /**
   * A line longer than 2048 characters keeps 2047 of them plus an ellipsis, and the whole log
   * keeps only its last 32,768 characters: a log that reaches 40,000 characters drops its first
   * 7,232.
   */
  fun append(s: String) { val line = (if (s.length>2048) s.take(2047)+"…" else s)+"\n"; log = (log+line).takeLast(32_768) }
  fun dismissError() { errorMessage = null }
  /**
   * The imprint fields are changed in place; enabling fills them from dateImprintMetadata before
   * the render.
   */
  fun setDateImprintEnabled(enabled: Boolean) { params.dateImprintActive = enabled; if (enabled) dateImprintMetadata.applyTo(params); scheduleRender() }
  fun usePhotoDateImprint() {
    // The text pair is compared before and after, so a render runs only when the photo's date
    // changed the imprint.
    val oldText = params.dateImprintText to params.dateImprintDataText
    dateImprintMetadata.applyTo(params, true)
    if (oldText != (params.dateImprintText to params.dateImprintDataText)) scheduleRender()
  }
  internal fun fail(msg: String) { errorMessage = msg; append(msg) }
  /**
   * The toast is posted to the main dispatcher, so this may be called from background work.
   */
  internal fun toast(msg: String) { viewModelScope.launch(Dispatchers.Main.immediate) { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() } }

  fun previewWidth(): Int = previewW
  fun previewHeight(): Int = previewH

  /**
   * A null or empty string leaves currentUri unchanged.
   */
  fun restoreUri(uriString: String?) { if (!uriString.isNullOrEmpty()) currentUri = Uri.parse(uriString) }
  fun persistReadPermission(uri: Uri) {
    // Providers may refuse persistable access; the photo stays usable for this session.
    try {
      app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (e: SecurityException) {
    }
  }

  fun resetAll() {
    if (isApplyingEdits) return
    // Each open drag is cancelled first, which restores its start value and clears its start state
    // before params are replaced; the render then records the reset as one history entry.
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    params = EditorParams(); cropAspect = "原始"; scheduleRender()
  }

  // Histories are keyed by media URI, so undo and redo stay within the photo being edited.
  internal fun historyKey(uri: Uri? = currentUri): String = uri?.toString() ?: "session"
  /**
   * While any drag is open, returns a copy with each open group's start value and unreadable
   * string put back; with no drag open, the live params object itself is returned.
   */
  internal fun committedParams(): EditorParams = if (curveStart != null || colorStart != null || mixerStart != null || wheelStart != null) params.copy().also { copy ->
    curveStart?.let { copy.toneCurves = it; copy.unreadableToneCurves = curveStartUnreadable }
    colorStart?.let { copy.colorAdjustments = it; copy.unreadableColorAdjustments = colorStartUnreadable }
    wheelStart?.let { copy.colorWheels = it; copy.unreadableColorWheels = wheelStartUnreadable }
    mixerStart?.let { copy.channelMixer = it; copy.unreadableChannelMixer = mixerStartUnreadable }
  } else params
  /**
   * History entries are JSON strings of the committed params, so equal states compare equal as
   * strings.
   */
  private fun historySnapshot(): String = committedParams().toJson().toString()
  /**
   * Undo needs at least two entries because the bottom one is the seeded state; redo needs one
   * entry.
   */
  internal fun refreshHistoryButtons() { val key = historyKey(); canUndo = (undoHistory[key]?.size ?: 0) > 1; canRedo = !redoHistory[key].isNullOrEmpty() }
  private fun recordHistory() {
    if (suppressHistory) return
    // A missing stack is created holding this snapshot, so the first call for a photo only seeds
    // it and returns at the next check.
    val key = historyKey(); val snapshot = historySnapshot(); val stack = undoHistory.getOrPut(key) { mutableListOf(snapshot) }
    if (stack.lastOrNull() == snapshot) return
    val now = SystemClock.elapsedRealtime()
    // Edits to the same photo less than 350 ms apart replace the top entry, and each merge moves
    // the timestamp: edits at 0, 200 and 600 ms give two entries, since 600 is 400 ms after 200. A
    // stack of one is never overwritten, so the seeded state survives.
    if (lastHistoryKey == key && now - lastHistoryEditMs < 350 && stack.size > 1) {
      stack[stack.lastIndex] = snapshot
      // A merged or new entry empties the redo stack.
      redoHistory[key]?.clear()
      lastHistoryEditMs = now
    } else {
      stack.add(snapshot)
      // The stack is capped at 64 entries by dropping the oldest, which drops the seeded state
      // once the cap is passed.
      if (stack.size > 64) stack.removeAt(0)
      redoHistory[key]?.clear()
      lastHistoryKey = key
      lastHistoryEditMs = now
    }
    refreshHistoryButtons()
  }
  internal fun seedHistory(uri: Uri?, initial: EditorParams) {
    val key = historyKey(uri); val json = initial.toJson().toString()
    // A freshly smart-developed photo keeps the neutral state as its first undo entry.
    if (undoHistory[key]?.lastOrNull() != json) {
      undoHistory[key] = if (freshlySmartDeveloped.remove(uri)) mutableListOf(EditorParams().toJson().toString(), json) else mutableListOf(json)
      // Redo history is dropped because it belonged to the replaced stack; a matching top entry
      // leaves both stacks as they are.
      redoHistory.remove(key)
    }
    // The key is cleared so the first edit after seeding becomes its own entry.
    lastHistoryKey = null; refreshHistoryButtons()
  }
  fun undo() = restoreHistory(false)
  fun redo() = restoreHistory(true)
  private fun restoreHistory(redo: Boolean) {
    if (isApplyingEdits) return
    // Open drags are cancelled so no later finish call can overwrite the restored state.
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    val key = historyKey(); val stack = undoHistory[key] ?: return; val redoStack = redoHistory.getOrPut(key){mutableListOf()}
    // Undo needs a state below the top, and redo needs a popped state.
    if ((redo && redoStack.isEmpty()) || (!redo && stack.size <= 1)) return
    val previous = params.copy()
    // Undo pushes the current committed state onto the redo stack, pops the top and shows the new
    // top; redo moves the newest redo entry back onto the undo stack. Example: undo on [A, B, C]
    // leaves [A, B] with redo [C] and shows B.
    val target = if (redo) { val next = redoStack.removeAt(redoStack.lastIndex); stack.add(next); next } else { redoStack.add(historySnapshot()); stack.removeAt(stack.lastIndex); stack.last() }
    params = EditorParams.fromJson(JSONObject(target))
    // The aspect label changes only when the crop rectangle changed, and is chosen by whether the
    // rectangle covers the full frame.
    if (previous.cropX != params.cropX || previous.cropY != params.cropY || previous.cropW != params.cropW || previous.cropH != params.cropH) cropAspect = if (params.cropW >= 1f && params.cropH >= 1f) "原始" else "自定义"
    // The restored state is saved at once.
    currentUri?.let { uri -> EditStore.save(app, uri, committedParams()) }
    // suppressHistory stays true through the white balance and render calls below, so they do not
    // record the restored state as a new edit.
    refreshHistoryButtons(); lastHistoryKey = null; suppressHistory = true
    // A RAW photo whose camera white balance fields changed needs a new decode.
    if (currentIsRaw && currentUri != null && (previous.cameraWbCustom != params.cameraWbCustom || previous.cameraWbKelvin != params.cameraWbKelvin || previous.cameraWbTint != params.cameraWbTint)) scheduleCameraWb()
    // Equal delta JSON and white balance mean only grading fields differ, so a grade is enough;
    // otherwise a full render is scheduled.
    if (previous.deltaJson(previewW, previewH) == params.deltaJson(previewW, previewH) &&
      previous.cameraWbCustom == params.cameraWbCustom &&
      previous.cameraWbKelvin == params.cameraWbKelvin &&
      previous.cameraWbTint == params.cameraWbTint) scheduleGrade() else scheduleRender(); suppressHistory = false
  }

  fun syncSettingsToOtherPhotos() {
    if (isApplyingEdits) return
    // The template is a copy of the committed state, so an open drag's live values are not spread
    // to other photos.
    val source = currentUri ?: return; val template = committedParams().copy()
    val targets = photos.filter { it != source }; var count = 0
    // A photo without a sidecar starts from default params; each target's history is reseeded, so
    // its undo starts from the synced state.
    targets.forEach { uri -> EditStore.load(app, uri).let { existing -> (existing ?: EditorParams()).also { it.copySettingsFrom(template); EditStore.save(app, uri, it); seedHistory(uri, it); count++ } } }
    toast("已同步到 $count 张照片（保留各自裁剪）")
  }

  /**
   * The template holds only the chosen groups of the committed params; a JSON failure propagates
   * to the caller.
   */
  @Throws(JSONException::class)
  fun captureEditTemplate(groups: Set<EditGroup>): EditTemplate = EditTemplate.capture(committedParams(), groups)

  // The source state is captured on the caller's thread; the per-photo rows are built on IO.
  internal suspend fun previewEditTransfer(template: EditTemplate, targets: List<Uri>): EditTransferPreview {
    editTransferError = null
    val library = photos.toSet()
    val sourceUri = currentUri; val source = EditSnapshot.capture(committedParams())
    // The stock lists are copied before the switch to IO, so the background work reads lists that
    // later assignments cannot change.
    val films = films.toList(); val papers = papers.toList()
    val rows = withContext(Dispatchers.IO) {
      previewEditTransferRows(targets, library, this@EditorViewModel, sourceUri, source, template, films to papers)
    }
    return EditTransferPreview(template, rows)
  }

  internal fun applyEditTransfer(preview: EditTransferPreview) {
    // Nothing happens while transfers are blocked or when the prepared preview holds no changes.
    if (!canTransferEdits || preview.changes.isEmpty()) return
    // A prepared review is only valid against the photo list it was captured with.
    if (preview.changes.any { it.uri !in photos }) {
      editTransferError = app.getString(R.string.edit_targets_changed)
      return
    }
    // Refuse when the open photo was edited after the review was prepared.
    val current = preview.changes.firstOrNull { it.uri == currentUri }
    if (current != null && current.before != EditSnapshot.capture(committedParams())) {
      editTransferError = app.getString(R.string.edit_targets_changed)
      return
    }
    // Drags are cancelled only after both checks pass, so a refused apply leaves an open drag
    // untouched.
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    editTransferError = null
    isApplyingEdits = true
    busy = true
    renderStage = app.getString(R.string.edit_applying)
    renderProgress = null
    viewModelScope.launch {
      // The flags are cleared in finally, so a failed or cancelled transfer does not leave the
      // editor blocked.
      try {
        runEditTransfer(preview.changes)
      } finally {
        isApplyingEdits = false; busy = false; renderStage = ""; renderProgress = null
      }
    }
  }

  /**
   * Resets crop, quarter turns, flips and rotation to their defaults without scheduling a render;
   * openTestImage calls it before opening a new frame.
   */
  fun resetGeometry() {
    if (isApplyingEdits) return
    params.cropX = 0f; params.cropY = 0f; params.cropW = 1f; params.cropH = 1f
    params.quarterTurns = 0; params.flipH = false; params.flipV = false; params.rotationDeg = 0f
    cropAspect = "原始"
  }

  // ---- Crop ----

  fun beginCrop() { if(isApplyingEdits||isCropping || sourceBitmap == null || params.overscanActive) return; cropEditStart = floatArrayOf(params.cropX,params.cropY,params.cropW,params.cropH); isCropping = true }
  /**
   * A saved rectangle of four values is restored and the aspect label chosen by whether it spans
   * the full frame.
   */
  fun cancelCrop() { cropEditStart?.takeIf { it.size == 4 }?.let { params.cropX=it[0]; params.cropY=it[1]; params.cropW=it[2]; params.cropH=it[3]; cropAspect = if(it[2] >= 1f && it[3] >= 1f) "原始" else "自定义" }; cropEditStart=null; isCropping = false }
  fun resetCropSelection() { params.cropX=0f; params.cropY=0f; params.cropW=1f; params.cropH=1f; cropAspect = "原始" }
  /**
   * Width and height are clamped to 0.02..1 first, then x and y, so the rectangle stays inside the
   * frame: cropW 0.5 with cropX 0.7 gives cropX 0.5, and cropW 1.3 becomes 1 with cropX forced to
   * 0.
   */
  fun finishCrop() { if(!isCropping) return; params.cropW = params.cropW.coerceIn(0.02f,1f); params.cropH = params.cropH.coerceIn(0.02f,1f); params.cropX = params.cropX.coerceIn(0f,1f-params.cropW); params.cropY = params.cropY.coerceIn(0f,1f-params.cropH); isCropping = false; cropEditStart=null; scheduleRender() }


    /** Maps the edit parameters onto the engine's grade description. */
    internal fun grade(p: EditorParams): Grade = Grade(
        p.temperature * 0.18f + 1f,
        1f - p.tint * 0.12f,
        1f - p.temperature * 0.18f,
        Math.pow(2.0, p.gradeExposure.toDouble()).toFloat(),
        p.contrast / 100f,
        p.brightness / 100f,
        p.saturation / 100f + 1f,
        p.highlights / 100f,
        p.shadows / 100f,
        p.blackPoint / 100f,
        p.whitePoint / 100f,
        zone(p.cbShadowTemp / 100f, p.cbShadowTint / 100f),
        zone(p.cbMidTemp / 100f, p.cbMidTint / 100f),
        zone(p.cbHighTemp / 100f, p.cbHighTint / 100f),
        p.vignetteAmount / 100f,
        p.vignetteSize / 100f,
        p.vignetteFeather / 100f,
        p.toneCurves,
        p.colorAdjustments,
        p.channelMixer,
        p.colorWheels,
    )

    /**
     * Grades the result and keeps only the bitmap, dropping the histogram; saveResult uses it for
     * the non-TIFF formats, with sRGB as the default space.
     */
    private fun convertToBitmap(
        result: SpkResult,
        editParams: EditorParams = params,
        colorSpace: String = "sRGB",
    ): Bitmap =
        ColorPipeline.applyGradeToBitmap(result.packedRgba16, result.width, result.height, grade(editParams), colorSpace).first

    /**
     * Returns both the bitmap and its histogram; checkCancelled is handed to the pipeline so a
     * caller can stop a long conversion.
     */
    internal fun convertPreview(
        result: SpkResult,
        editParams: EditorParams,
        colorSpace: String,
        checkCancelled: () -> Unit = {},
    ): Pair<Bitmap, Histogram> =
        ColorPipeline.applyGradeToBitmap(
            result.packedRgba16, result.width, result.height, grade(editParams), colorSpace, checkCancelled,
        )

    /** Grades [result] into a preview off the main thread and publishes it while the photo and
     *  render generations still match; a bitmap that was not published is recycled. */
    internal suspend fun updateResult(
        result: SpkResult,
        colorSpace: String = "sRGB",
        photo: Long = photoGeneration,
        revision: Long = renderGeneration,
        editParams: EditorParams = params.copy(),
        requestId: Long? = null,
    ) {
        // The pending preview is built once so the same instance can be matched by identity in
        // publishPreview and in the failure handler.
        val preview = PendingPreview(result, colorSpace, photo, revision, requestId)
        // The generations are checked and pendingPreview claimed on the main dispatcher; a result
        // that is already stale returns before any grading work.
        val grading = withContext(Dispatchers.Main.immediate) {
            if (photoGeneration != photo || renderGeneration != revision) return@withContext null
            pendingPreview = preview
            editParams to gradeRequest
        } ?: return
        var converted: Bitmap? = null
        var published = false
        try {
            // Conversion runs on Default; ensureActive in the callback lets cancellation stop it,
            // and converted remembers the bitmap for recycling.
            val (bitmap, histogram) = withContext(Dispatchers.Default) {
                convertPreview(result, grading.first, colorSpace) { ensureActive() }
                    .also { converted = it.first }
            }
            withContext(Dispatchers.Main.immediate) {
                // The generations are checked again after conversion, since a photo switch or new
                // frame may have happened meanwhile; an unpublished bitmap is recycled in finally.
                if (photoGeneration != photo || renderGeneration != revision) return@withContext
                publishPreview(preview, bitmap, histogram)
                published = true
            }
        } catch (e: Throwable) {
            // NonCancellable lets the cleanup reach the main thread even when the failure is a
            // cancellation; pendingPreview is cleared only if no newer preview has replaced it.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                if (pendingPreview === preview) pendingPreview = null
            }
            throw e
        } finally {
            // A bitmap that never reached rendered is recycled here, whether it was stale or an
            // exception was thrown.
            if (!published) converted?.recycle()
        }
    }

    /** Commits a graded preview as the shown result, as the grade loop does. */
    private fun publishPreview(preview: PendingPreview, bitmap: Bitmap, histogram: Histogram) {
        // The color space, bitmap, histogram and result are written in one main-thread call.
        resultColorSpace = preview.colorSpace
        rendered = bitmap
        this.histogram = histogram
        lastResult = preview.result
        // Recording the request lets pendingPreviewWork tell whether the newest scheduled render
        // has been shown.
        preview.renderRequest?.let { publishedRenderRequest = it }
        if (pendingPreview === preview) pendingPreview = null
        rememberDevelopedPreview(bitmap)
    }

    /** Keeps [bitmap] as the developed preview of the current photo unless another photo is loaded first. */
    internal fun rememberDevelopedPreview(bitmap: Bitmap) {
        val uri = currentUri ?: return
        val generation = photoGeneration
        // Only the newest bitmap is stored; a pending store of an earlier one is cancelled.
        developedPreviewJob?.cancel()
        developedPreviewJob = viewModelScope.launch {
            // Accept only the currently named photo's matching generation; stale work cannot publish after a switch.
            if (photoGeneration == generation && currentUri == uri) {
                // The map is replaced rather than mutated, so Compose sees the change.
                developedPreviews = developedPreviews + (uri to bitmap)
            }
        }
    }

    fun loadViewingPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // The counter rises before the coroutine starts, so isImportingViewingPhotos is true at
        // once.
        viewingImportRequests += 1
        viewModelScope.launch { LoadViewingPhotosCoroutine(this@EditorViewModel, uris)() }
    }

    fun removeViewingPhoto(key: String) {
        // Viewing photos are keyed by the URI string, which parses back to the URI used in the
        // gallery preview maps.
        val uri = Uri.parse(key)
        discardGalleryPreview(uri)
        viewingPhotos = viewingPhotos.filterNot { it.first == key }
    }

    /** Forget the mini-preview and its error for a photo. The active loader is
        cancelled first so a late completion cannot repopulate them. */
    internal fun discardGalleryPreview(uri: Uri) {
        galleryPreviewJobs.remove(uri)?.cancel()
        galleryPreviews = galleryPreviews - uri
        galleryPreviewErrors = galleryPreviewErrors - uri
    }

    /** Render a gallery mini-preview once for a photo of the gallery or the viewing set;
        does nothing while one exists or is loading. */
    fun loadGalleryPreview(uri: Uri) {
        // A finished preview and a running job both count as present, so repeated calls start one
        // load per photo.
        if (galleryPreviews.containsKey(uri) || galleryPreviewJobs[uri]?.isActive == true) {
            return
        }
        // Only workbench and viewing-set photos are loaded; an older error for the photo is
        // cleared before the new attempt.
        if (uri !in photos && viewingPhotos.none { it.first == uri.toString() }) return
        galleryPreviewErrors = galleryPreviewErrors - uri
        val request = viewModelScope.launch {
            EditorViewModelLoadGalleryPreviewRequest(this@EditorViewModel, uri)()
        }
        // The job is stored so discardGalleryPreview can cancel it.
        galleryPreviewJobs[uri] = request
    }

    /** Loads mini-previews for up to four of the given photos one after another, skipping
        the current photo and photos that already have a developed preview. */
    suspend fun loadGalleryWallDetails(uris: List<Uri>) {
        // Duplicates are removed before taking four, so at most four distinct photos are visited;
        // the return below ends the whole loop once the coroutine is cancelled.
        uris.distinct().take(4).forEach { uri ->
            if (!coroutineContext.isActive) return
            if (uri == currentUri || developedPreviews.containsKey(uri)) return@forEach
            // Wait for this preview before starting the next one.
            loadGalleryPreview(uri)
            galleryPreviewJobs[uri]?.join()
        }
    }

    // ── Grading ──

    fun scheduleGrade(commit: Boolean = true) {
        // Grading is skipped during transfers and exports or without a photo, and then nothing is
        // recorded or saved.
        if (isApplyingEdits || !hasPhoto || isExporting || isBatchExporting) return
        // Drags call with commit false, so only finished edits reach history and storage.
        if (commit) recordHistory()
        dirty = true
        // Save the committed edits of the current photo.
        if (commit) currentUri?.let { EditStore.save(app, it, committedParams()) }
        // The counter rises even when a grade job is active, and in that case no new job is
        // launched, so one grade job runs at a time.
        gradeRequest += 1L
        val active = gradeJob
        if (active?.isActive == true) return
        // gradeJob's setter refreshes previewWorkRunning.
        gradeJob = viewModelScope.launch {
            runGradeLoop()
        }
    }

    // ── History: one entry per finished edit ──

    /** Starts a wheel drag; its edits become one history entry. */
    fun beginWheelEdit() {
        // A second begin while a wheel drag is open is ignored, so the first start value is kept.
        if (!hasPhoto || busy || isExporting || isBatchExporting || wheelStart != null) return
        wheelStart = params.colorWheels
        wheelStartUnreadable = params.unreadableColorWheels
        lastHistoryKey = null // the drag becomes one entry, whatever happened before
    }

    /** Applies wheel state live without recording history; the finish call commits. */
    fun changeWheels(wheels: ColorWheels) {
        if (!hasPhoto || busy || isExporting || isBatchExporting) return
        // The unreadable string is dropped because the new wheel values replace what it stood for.
        params.colorWheels = wheels; params.unreadableColorWheels = null; scheduleGrade(commit = false)
    }

    /** Ends a wheel drag; cancelling restores the state from its start. */
    fun finishWheelEdit(cancel: Boolean = false) {
        val start = wheelStart ?: return
        // The start is cleared before scheduleGrade, so committedParams returns the live params
        // and the save records the finished drag rather than its start.
        wheelStart = null
        if (cancel) {
            params.colorWheels = start
            params.unreadableColorWheels = wheelStartUnreadable
        }
        // History records only a finished drag that changed the wheels or the unreadable string; a
        // cancel still grades so the restored state is shown.
        scheduleGrade(commit = !cancel &&
            (params.colorWheels != start || params.unreadableColorWheels != wheelStartUnreadable))
        // Cleared last because the comparison above still reads it.
        wheelStartUnreadable = null
    }

    /**
     * The mixer, color and curve groups follow the same begin, change and finish pattern as the
     * wheels.
     */
    fun beginMixerEdit() {
        if (!hasPhoto || busy || isExporting || isBatchExporting || mixerStart != null) return
        mixerStart = params.channelMixer
        mixerStartUnreadable = params.unreadableChannelMixer
        lastHistoryKey = null
    }
    fun changeMixer(mixer: ChannelMixer) {
        if (!hasPhoto || busy || isExporting || isBatchExporting) return
        params.channelMixer = mixer; params.unreadableChannelMixer = null; scheduleGrade(commit = false)
    }
    fun finishMixerEdit(cancel: Boolean = false) {
        val start = mixerStart ?: return
        mixerStart = null
        if (cancel) {
            params.channelMixer = start
            params.unreadableChannelMixer = mixerStartUnreadable
        }
        scheduleGrade(commit = !cancel &&
            (params.channelMixer != start || params.unreadableChannelMixer != mixerStartUnreadable))
        mixerStartUnreadable = null
    }

    fun beginColorEdit() {
        // This begin has no photo or busy guard; only an already open drag makes it return.
        if (colorStart != null) return
        colorStart = params.colorAdjustments
        colorStartUnreadable = params.unreadableColorAdjustments
        lastHistoryKey = null
    }
    fun changeColors(colors: ColorAdjustments) {
        // Color changes are ignored while loading or exporting.
        if (busy || isExporting || isBatchExporting) return
        params.colorAdjustments = colors; params.unreadableColorAdjustments = null; scheduleGrade(commit = false)
    }


    fun finishColorEdit(cancel: Boolean = false) {
        val started = colorStart ?: return
        colorStart = null
        if (cancel) {
            params.colorAdjustments = started
            params.unreadableColorAdjustments = colorStartUnreadable
        }
        // changed is false for a cancel or when neither the values nor the unreadable string
        // differ from the start.
        val changed = !cancel && (params.colorAdjustments != started || params.unreadableColorAdjustments != colorStartUnreadable)
        scheduleGrade(changed)
        colorStartUnreadable = null
    }

    fun beginCurveEdit() {
        if (curveStart != null) return
        curveStart = params.toneCurves
        curveStartUnreadable = params.unreadableToneCurves
        lastHistoryKey = null
    }

    fun changeCurves(curves: ToneCurves) {
        // Curve changes are blocked only during exports.
        if (isExporting || isBatchExporting) return
        params.toneCurves = curves
        params.unreadableToneCurves = null
        // false turns off the commit, as in the other drag changes.
        scheduleGrade(false)
    }

    fun finishCurveEdit(cancel: Boolean = false) {
        val started = curveStart ?: return
        curveStart = null
        if (cancel) {
            params.toneCurves = started
            params.unreadableToneCurves = curveStartUnreadable
        }
        val changed = !cancel && (params.toneCurves != started || params.unreadableToneCurves != curveStartUnreadable)
        scheduleGrade(changed)
        curveStartUnreadable = null
    }

    fun scheduleCameraWb() {
        // Only an open RAW photo can be decoded again.
        if (!currentIsRaw || !hasPhoto) return
        // The white balance change is recorded and saved before the decode, so history holds it
        // even if the decode is cancelled.
        recordHistory()
        val uri = currentUri
        if (uri != null) EditStore.save(app, uri, committedParams())

        val uri2 = currentUri ?: return
        // The generation captured here lets runCameraWb drop its result if another photo opens.
        val generation = photoGeneration
        val params = EditSnapshot.capture(this.params).toParams()
        // A running white balance decode is cancelled, so only the newest settings are decoded.
        cameraWbJob?.cancel()
        // The raw is decoded again with the new white balance on the engine queue; opening the
        // decoded frame renders it.
        cameraWbJob = viewModelScope.launch { runCameraWb(generation, uri2, params) }
    }

    fun resetCameraWb() {
        // Turns off the custom white balance; scheduleCameraWb records the change and decodes with
        // the camera's own balance.
        params.cameraWbCustom = false
        scheduleCameraWb()
    }

    fun toggleLensCorrection() {
        // Without a matched profile the flag stays as it is and an error is shown.
        if (matchedLensProfile == null) {
            fail("未找到这支镜头的校正配置，已保留原始画面")
            return
        }
        // The flag is flipped before the checks below, so for a non-RAW photo only the stored
        // choice changes.
        lensCorrectionActive = !lensCorrectionActive
        val uri = currentUri ?: return
        if (!currentIsRaw || !hasPhoto) return
        val generation = photoGeneration
        val params = EditSnapshot.capture(this.params).toParams()
        cameraWbJob?.cancel()
        // The same runCameraWb path used for white balance decodes the RAW again with the new lens
        // setting.
        cameraWbJob = viewModelScope.launch { runCameraWb(generation, uri, params) }
    }

    /**
     * Decodes a RAW with the white balance in editParams, applies the decode on the main thread
     * and then applies lens correction when enabled. A custom white balance costs one decode when
     * the matrix is cached or read from metadata and two when it must come from a first decode;
     * the camera's own balance always costs one.
     */
    private suspend fun decodeRaw(
        uri: Uri,
        editParams: EditorParams = params,
        halfSize: Boolean = true,
        photo: Long = photoGeneration,
    ): RawDecodeResult {
        // The camera matrix cached for the open photo spares a metadata read.
        val cachedMatrix = if (uri == currentUri && photo == photoGeneration) rawCamXyz else null
        // The lens setting is read once, so a toggle during the decode does not change this
        // decode.
        val lensActive = lensCorrectionActive
        val context = currentCoroutineContext()
        // The decode stops when the view model is cleared, another photo opens or this coroutine
        // is cancelled.
        val cancellation = RawDecodeCancellation { cleared || photo != photoGeneration || !context.isActive }
        val knownMatrix = cachedMatrix
            ?: if (editParams.cameraWbCustom) RawDecoder.readCameraMatrix(app, uri, cancellation) else null
        val firstDecode = if (knownMatrix == null) RawDecoder.decode(app, uri, halfSize, cancellation = cancellation) else null
        // firstDecode is non-null here because it is created exactly when knownMatrix is null.
        val matrix = knownMatrix ?: firstDecode!!.camXyz
        val multipliers = if (editParams.cameraWbCustom) {
            // takeIf keeps the array only when multipliersFor returns true, so a failed conversion
            // falls back to the camera's balance.
            FloatArray(4).takeIf {
                CameraWhiteBalance.multipliersFor(matrix, editParams.cameraWbKelvin, editParams.cameraWbTint, it)
            }
        } else {
            null
        }
        // A custom white balance needs a decode with its own multipliers.
        val decoded = if (multipliers != null) {
            RawDecoder.decode(app, uri, halfSize, multipliers, cancellation)
        } else {
            firstDecode ?: RawDecoder.decode(app, uri, halfSize, cancellation = cancellation)
        }
        // Lens profiles are loaded before matching; the match uses the make, lens and focal length
        // from the decode.
        LensProfileStore.load(app)
        val profile = LensProfileStore.match(decoded.make, decoded.lens, decoded.focal)
        // DecodeRawApply runs on the main thread with the decode and matched profile before any
        // correction.
        withContext(Dispatchers.Main.immediate) {
            DecodeRawApply(uri, this@EditorViewModel, photo, decoded, profile)(this)
        }
        // Correction changes the decoded pixels after the main-thread step, using the setting
        // captured at the start.
        if (lensActive && profile != null) {
            RawDecoder.applyLensCorrection(decoded.linearProPhoto, decoded.width, decoded.height, profile)
        }
        return decoded
    }

    internal fun openExportSource(engine: EngineClient, uri: Uri, params: EditorParams, size: Int, colorSpace: String, options: ExportOptions) {
        // EXIF is read first; saveBitmap and the TIFF writers take their default metadata from
        // sourceExif.
        sourceExif = readExif(uri, options.keepLocation)
        // The engine's previous session is closed before a new input opens.
        engine.closeSession()
        if (RawDecoder.isRaw(app, uri, queryDisplayName(uri))) {
            // Export decodes stop on a cancel request or when the view model is cleared, not on
            // photo changes.
            val cancellation = RawDecodeCancellation { cleared || exportCancelRequested }
            val cachedMatrix = if (uri == currentUri) rawCamXyz else null
            val matrix = cachedMatrix ?: if (params.cameraWbCustom) RawDecoder.readCameraMatrix(app, uri, cancellation) else null
            // Each stage logs elapsed time and managed and native heap use, both when it throws
            // and when it completes.
            val decodeStart = SystemClock.elapsedRealtime()
            var raw: NativeRawImage = try {
                RawDecoder.decodeForExport(app, uri, size, exportMultipliers(params, matrix), cancellation)
            } catch (e: Throwable) {
                val runtime = Runtime.getRuntime()
                Log.i(
                    "SpkExport",
                    "stage=raw_decode elapsed_ms=${SystemClock.elapsedRealtime() - decodeStart} completed=false " +
                        "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                )
                throw e
            }
            val decodeRuntime = Runtime.getRuntime()
            Log.i(
                "SpkExport",
                "stage=raw_decode elapsed_ms=${SystemClock.elapsedRealtime() - decodeStart} completed=true " +
                    "managed_bytes=${decodeRuntime.totalMemory() - decodeRuntime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
            )
            try {
                // Without a known camera matrix the custom white balance needs a second decode.
                if (params.cameraWbCustom && matrix == null) {
                    // The matrix from the first decode gives the multipliers; if they cannot be
                    // computed, the first decode is kept.
                    val multipliers = exportMultipliers(params, raw.camXyz)
                    if (multipliers != null) {
                        // The first image is closed before decoding again, so two full images are
                        // not held at once; the finally closes whichever is current.
                        raw.close()
                        raw = RawDecoder.decodeForExport(app, uri, size, multipliers, cancellation)
                    }
                }
                LensProfileStore.load(app)
                val profile = LensProfileStore.match(raw.make, raw.lens, raw.focal)
                // Lens correction follows the options captured at export start, not the live flag.
                if (options.correctLens && profile != null) {
                    val lensStart = SystemClock.elapsedRealtime()
                    try {
                        raw.correctLens(profile)
                    } catch (e: Throwable) {
                        val runtime = Runtime.getRuntime()
                        Log.i(
                            "SpkExport",
                            "stage=raw_lens_correction elapsed_ms=${SystemClock.elapsedRealtime() - lensStart} completed=false " +
                                "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                        )
                        throw e
                    }
                    val lensRuntime = Runtime.getRuntime()
                    Log.i(
                        "SpkExport",
                        "stage=raw_lens_correction elapsed_ms=${SystemClock.elapsedRealtime() - lensStart} completed=true " +
                            "managed_bytes=${lensRuntime.totalMemory() - lensRuntime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                    )
                }
                // Resizing follows lens correction, so correction runs at the decoded size.
                raw.resize(size)
                // Cancellation is checked before the engine input step.
                checkExportCancellation()
                val inputStart = SystemClock.elapsedRealtime()
                try {
                    // The raw input is declared to the engine as ProPhoto RGB.
                    engine.openRaw(raw, params.openJson(raw.width, raw.height, colorSpace, "ProPhoto RGB"))
                } catch (e: Throwable) {
                    val runtime = Runtime.getRuntime()
                    Log.i(
                        "SpkExport",
                        "stage=engine_input elapsed_ms=${SystemClock.elapsedRealtime() - inputStart} completed=false " +
                            "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                    )
                    throw e
                }
                val inputRuntime = Runtime.getRuntime()
                Log.i(
                    "SpkExport",
                    "stage=engine_input elapsed_ms=${SystemClock.elapsedRealtime() - inputStart} completed=true " +
                        "managed_bytes=${inputRuntime.totalMemory() - inputRuntime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                )
            } finally {
                // The native image is closed whether opening succeeded or failed.
                raw.close()
            }
        } else {
            val decodeStart = SystemClock.elapsedRealtime()
            val bitmap = try {
                // decodeBitmapForExport returns an sRGB bitmap capped at size, with 0 meaning no
                // cap.
                decodeBitmapForExport(uri, size)
            } catch (e: Throwable) {
                val runtime = Runtime.getRuntime()
                Log.i(
                    "SpkExport",
                    "stage=image_decode elapsed_ms=${SystemClock.elapsedRealtime() - decodeStart} completed=false " +
                        "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                )
                throw e
            }
            val decodeRuntime = Runtime.getRuntime()
            Log.i(
                "SpkExport",
                "stage=image_decode elapsed_ms=${SystemClock.elapsedRealtime() - decodeStart} completed=true " +
                    "managed_bytes=${decodeRuntime.totalMemory() - decodeRuntime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}",
            )
            try {
                checkExportCancellation()
                engine.openBitmap(bitmap, params.openJson(bitmap.width, bitmap.height, colorSpace))
            } finally {
                // The bitmap is recycled as soon as openBitmap returns or throws.
                bitmap.recycle()
            }
        }
        // A memory report is logged once the input is open.
        Log.i("SpkExport", "input opened; ART limit=${Runtime.getRuntime().maxMemory()}; ${engine.memoryReport()}")
    }

    /**
     * Returns multipliers only for a custom white balance with a known matrix; a false from
     * multipliersFor also gives null, which keeps the camera's balance.
     */
    private fun exportMultipliers(params: EditorParams, matrix: FloatArray?): FloatArray? {
        if (!params.cameraWbCustom || matrix == null) return null
        val multipliers = FloatArray(4)
        return if (CameraWhiteBalance.multipliersFor(matrix, params.cameraWbKelvin, params.cameraWbTint, multipliers)) multipliers else null
    }

    internal suspend fun decodeRawAndOpen(uri: Uri, photo: Long = photoGeneration, editParams: EditorParams = params.copy()) {
        // After the decode, the method stops if the photo generation or current photo changed.
        val decoded = decodeRaw(uri, editParams, photo = photo)
        if (photo != photoGeneration || currentUri != uri) return

        // The preview lookup below uses the same stop rule as the decode.
        val context = currentCoroutineContext()
        // Prefer the embedded preview; otherwise convert the decoded raw for display.
        val displayBitmap = sourceBitmap
            ?: OriginalPreview.raw(app, uri, { cleared || photo != photoGeneration || !context.isActive })
            ?: Bitmap.createBitmap(
                ColorPipeline.proPhotoLinearToSrgbArgb(decoded.linearProPhoto, decoded.width, decoded.height),
                decoded.width,
                decoded.height,
                Bitmap.Config.ARGB_8888,
            )
        // State is applied on the main thread after one more check, since the bitmap work above
        // may have taken long.
        withContext(Dispatchers.Main.immediate) {
            if (photo == photoGeneration && currentUri == uri) DecodeRawAndOpenApply(photo, this@EditorViewModel, uri, displayBitmap, decoded)(this)
        }
    }

    /**
     * Public entry for a non-immediate render; selectFilm uses the immediate form.
     */
    fun scheduleRender() {
        scheduleRender(false)
    }

    private fun scheduleRender(immediate: Boolean) {
        // Renders are not started during transfers or exports, and nothing is recorded then.
        if (isApplyingEdits || isExporting || isBatchExporting) {
            return
        }
        // History is recorded before the engine and photo checks, so an edit made before the
        // engine exists still enters history.
        recordHistory()
        val engineClient = engine
        if (engineClient == null || !hasPhoto) {
            return
        }
        // renderRequest rises even when no job starts, so pendingPreviewWork can tell whether the
        // newest request has been shown.
        dirty = true
        renderRequest++
        if (immediate) {
            // An immediate render cancels the coroutine and the engine's current work, then starts
            // a fresh loop.
            renderJob?.cancel()
            engineClient.cancel()
        } else {
            // A normal request while a render runs only bumps the counter and returns.
            if (renderJob?.isActive == true) {
                return
            }
        }
        setRenderJob(viewModelScope.launch {
            // renderLoop receives the engine captured above rather than reading engine again.
            renderLoop(immediate, engineClient)
        })
    }


    fun selectFilm(stockId: String) {
        if (busy || isExporting || isBatchExporting) return
        val film = films.firstOrNull { it.id == stockId } ?: return
        // Paper choice: the film's target print if it exists and can print the film, else the
        // current paper if compatible, else the first compatible paper; with none the selection is
        // dropped.
        val paperId = selectFilmCompatiblePaper(stockId, film.targetPrint)
            ?: selectFilmCompatiblePaper(stockId, params.paperId)
            ?: papers.firstOrNull { StockCatalog.canPrint(stockId, it.id) }?.id
            ?: return
        // One film id forces the back-reflection halation model; other films keep the current
        // version.
        val halationVersion =
            if (stockId == "cinestill_800t") HalationModel.BACK_REFLECTION.version
            else params.halationModelVersion
        // Nothing happens when film, paper and halation version are already set.
        if (stockId == params.filmId && paperId == params.paperId &&
            halationVersion == params.halationModelVersion
        ) return
        params.filmId = stockId
        params.paperId = paperId
        params.halationModelVersion = halationVersion
        // The render is immediate, so work for the previous stock is cancelled.
        scheduleRender(immediate = true)
    }

    private fun selectFilmCompatiblePaper(filmId: String, paperId: String?): String? {
        // A null paperId matches no paper, so the chain in selectFilm moves on.
        return papers.firstOrNull { it.id == paperId && StockCatalog.canPrint(filmId, it.id) }?.id
    }

    fun selectPaper(stockId: String) {
        // The paper must differ from the current one, exist in the list and be printable with the
        // current film.
        if (busy || isExporting || isBatchExporting || stockId == params.paperId ||
            papers.isEmpty() || papers.none { it.id == stockId } ||
            !StockCatalog.canPrint(params.filmId, stockId)
        ) return
        // The paper is set even without an engine or photo, so it applies to the next render.
        params.paperId = stockId
        val capturedEngine = engine ?: return
        if (!hasPhoto) return
        dirty = true
        // Besides the main render, a stock preview job runs with the generations and snapshot
        // taken at this moment.
        scheduleRender()
        val photoGeneration = photoGeneration
        val renderGeneration = renderGeneration
        val snapshot = EditSnapshot.capture(params).toParams()
        // Only the newest stock preview runs.
        stockPreviewJob?.cancel()
        stockPreviewJob = viewModelScope.launch {
            selectPaperJob(photoGeneration, renderGeneration, capturedEngine, stockId, snapshot)
        }
    }

    fun solve() {
        // Metering runs on the engine; the callback reads the suggested EV and neutral M and Y
        // filter values for the log and resets the M and Y filter shifts to 0 before rendering.
        // Missing fields log as 0.
        runNativeAnalysis("metering", {
            it.solve("both")
        }) { p ->
            val solved = p.optJSONObject("solved_params")
            val ev = solved?.optDouble("exposure_compensation_ev", 0.0) ?: 0.0
            val mf = solved?.optDouble("m_filter_neutral", 0.0) ?: 0.0
            val yf = solved?.optDouble("y_filter_neutral", 0.0) ?: 0.0
            params.mFilterShift = 0f
            params.yFilterShift = 0f
            append("配光: 测光 EV %+.2f · 中性滤色 M %.0f / Y %.0f".format(ev, mf, yf))
            scheduleRender()
        }
    }

    fun measureLatitude() {
        // The earlier delta is cleared only when the analysis can start, so a refused call keeps
        // the previous result.
        if (!nativeAnalysisAllowed()) return
        latitudeDelta = null
        latitudeCanApply = false
        runNativeAnalysis("latitude", {
            it.sceneLatitude(null)
        }) { p ->
            val suggested = p.optJSONObject("suggested")
            val scene = p.optJSONObject("scene")
            val fit = p.optJSONObject("fit")
            // Missing objects or fields read as 0 or false, so an empty reply shows zero values
            // and an invalid fit.
            val hi = suggested?.optDouble("highlight_pull_back", 0.0) ?: 0.0
            val lo = suggested?.optDouble("shadow_pull_back", 0.0) ?: 0.0
            val p1 = scene?.optDouble("p1", 0.0) ?: 0.0
            val p99 = scene?.optDouble("p99", 0.0) ?: 0.0
            val valid = fit?.optBoolean("valid", false) ?: false
            val delta = fit?.optJSONObject("params_delta")
            // The delta is kept only for a valid fit; latitudeCanApply also needs the delta to be
            // present.
            latitudeDelta = delta.takeIf { valid }
            latitudeCanApply = valid && delta != null
            latitudeReadout = "高光回拉 %+.2f stop · 阴影回拉 %+.2f stop · 场景 p1 %.1f / p99 %.1f".format(
                hi, lo, p1, p99
            )
            // For an invalid fit, the message of the first listed issue is appended when there is
            // one.
            if (!valid) {
                val firstIssue = fit?.optJSONArray("issues")
                    ?.optJSONObject(0)
                    ?.optString("message")
                if (!firstIssue.isNullOrEmpty()) {
                    latitudeReadout += "\n拟合失败: $firstIssue"
                }
            }
            append(latitudeReadout!!)
        }
    }

    /**
     * Analysis needs an open photo and no loading, export or transfer in progress.
     */
    private fun nativeAnalysisAllowed(): Boolean =
        hasPhoto && !busy && !isExporting && !isBatchExporting &&
            !isApplyingEdits

    private fun runNativeAnalysis(
        name: String,
        query: (EngineClient) -> String,
        apply: (JSONObject) -> Unit,
    ) {
        // The photo generation, URI, committed edit and preview size are captured for the task
        // before anything else changes.
        val e = engine ?: return
        if (!nativeAnalysisAllowed()) return
        val photo = photoGeneration
        val uri = currentUri
        val edit = EditSnapshot.capture(committedParams())
        val w = previewW
        val h = previewH
        // busy rises before the launch, so a second analysis cannot start in between.
        busy = true
        viewModelScope.launch {
            NativeAnalysisTask(this@EditorViewModel, name, photo, uri, edit, apply, e, w, h) {
                query(it)
            }.run { execute() }
        }
    }

    fun applyLatitude() {
        // Nothing happens without a stored valid delta.
        val d = latitudeDelta ?: return
        if (!nativeAnalysisAllowed()) return
        // Missing keys fall back to the defaults given here, such as highlight knee 2.0, shadow
        // knee -2.0, rolloff 2.0 and maximum lift 4.0.
        params.sceneLatitudeActive = d.optBoolean("scene_latitude_active", false)
        params.sceneLatitudeNorm = d.optString("scene_latitude_norm", "power")
        params.sceneLatitudeHighlightKnee = d.optDouble("scene_latitude_highlight_knee", 2.0).toFloat()
        params.sceneLatitudeHighlightRoom = d.optDouble("scene_latitude_highlight_room", 0.0).toFloat()
        params.sceneLatitudeShadowKnee = d.optDouble("scene_latitude_shadow_knee", -2.0).toFloat()
        params.sceneLatitudeShadowRoom = d.optDouble("scene_latitude_shadow_room", 0.0).toFloat()
        params.sceneLatitudeRolloff = d.optDouble("scene_latitude_rolloff", 2.0).toFloat()
        params.sceneLatitudeMaxLift = d.optDouble("scene_latitude_max_lift", 4.0).toFloat()
        // The delta is cleared so the same suggestion cannot be applied twice.
        latitudeDelta = null
        latitudeCanApply = false
        scheduleRender()
    }

    /** Sets the linear RGB frame that previews render from. */
    fun openFrame(linear: FloatArray, w: Int, h: Int, inputColorSpace: String = "sRGB") {
        previewLinear = linear
        previewW = w
        previewH = h
        previewInputColorSpace = inputColorSpace
        // Opening a frame is not a user edit.
        isCropping = false
        dirty = false
        val generation = photoGeneration
        // A new render generation makes older pending frames and previews stale.
        val revision = ++renderGeneration
        val snapshot = EditSnapshot.capture(params)
        val pending = PendingFrame(linear, w, h, inputColorSpace, generation, revision, snapshot)
        val current = engine
        if (current == null) {
            // Keep only the newest frame until the engine exists.
            pendingFrame = pending
            // createEngine is started only if no creation is already running; the frame waits in
            // pendingFrame.
            if (engineCreateJob?.isActive != true) createEngine()
        } else renderFrame(current, pending)
    }

    /**
     * Renders a frame on the given engine, replacing any frame render in progress and marking the
     * editor busy.
     */
    internal fun renderFrame(targetEngine: EngineClient, frame: PendingFrame) {
        // Drop a frame that an older photo or a newer edit has replaced.
        if (frame.photo != photoGeneration || frame.revision != renderGeneration) return
        val snapshot = frame.edit.toParams()
        busy = true
        frameRenderJob?.cancel()
        setFrameRenderJob(viewModelScope.launch {
            renderFrameOnEngine(frame, targetEngine, snapshot)
        })
    }

    /** Stops an in-flight render or export. */
    fun cancelRender() {
        // Cancelling is refused during a transfer and after the export result has been committed.
        if (isApplyingEdits || isExportCommitCompleted) return
        if (isExporting || isBatchExporting) {
            // A single export at 100 percent progress is no longer cancelled.
            if (isExporting && (renderProgress ?: 0f) >= 100f) return
            // Exports stop through the flag that checkExportCancellation reads, not by cancelling
            // their coroutine.
            exportCancelRequested = true
            renderStage = "正在取消…"
        } else {
            renderJob?.cancel()
            gradeJob?.cancel()
            stockPreviewJob?.cancel()
            // The cancelled preview is no longer marked as pending.
            pendingPreview = null
        }
        // The engine is cancelled in both cases, so native work stops.
        engine?.cancel()
    }

    // ── 本地导出配方 ────────────────────────────────────────────────────────────

    /** 把一份本地配方的全部导出设置应用到当前选项（不改胶片/纸张/调色）。 */
    fun applyRecipe(recipe: ExportRecipe) {
        // Recipe values are copied into the options; the two metadata switches go through setters
        // that persist them.
        exportFormat = recipe.format
        exportRes = recipe.res
        exportColorSpace = recipe.colorSpace
        // JPEG quality is kept in 50..100, so a stored 40 becomes 50.
        jpegQuality = recipe.jpegQuality.coerceIn(50, 100)
        exportKeepCapture = recipe.keepCapture
        exportKeepLocation = recipe.keepLocation
    }

    /**
     * 把当前全部导出设置保存为名为 [name] 的配方（格式/分辨率/色彩空间/JPEG 质量
     * + 两项隐私开关）。同名覆盖。
     */
    fun saveRecipe(name: String) {
        val n = name.trim()
        // Names are trimmed, and a blank name saves nothing.
        if (n.isEmpty()) return
        val r = ExportRecipe(
            name = n,
            format = exportFormat, res = exportRes,
            colorSpace = exportColorSpace, jpegQuality = jpegQuality,
            keepCapture = exportKeepCapture,
            keepLocation = exportKeepLocation,
        )
        // A recipe with the same name is removed and the new one added at the end, so overwriting
        // moves it last.
        recipes = recipes.filter { it.name != n } + r
        RecipeStore.save(app, recipes)
        toast("已保存配方: $n")
    }

    /**
     * Stage names not listed fall to the default label.
     */
    internal fun exportStageLabel(stage: String): String = when (stage) {
        "encoding" -> "编码并保存文件"
        "decoding" -> "解码原图"
        "preparing" -> "准备导出"
        "readback", "releasing" -> "准备保存"
        else -> "胶片冲印与相纸扫描"
    }

    /** Records which preview work is still running so it can be resumed afterwards. */
    private fun pendingPreviewWork(): InterruptedPreview {
        // A render counts as pending only when its job is active and the newest request has not
        // been published.
        val render = renderJob?.isActive == true &&
            publishedRenderRequest != renderRequest
        val grade = gradeJob?.isActive == true
        return InterruptedPreview(photoGeneration, render, grade)
    }

    internal fun resumePreview(work: InterruptedPreview) {
        // Nothing resumes after clearing or for an older photo; a pending render is preferred over
        // a grade, and a grade resumes without committing history.
        if (cleared || work.photo != photoGeneration) return
        if (work.render) scheduleRender()
        else if (work.grade) scheduleGrade(false)
    }

    fun export() {
        // Export needs an engine, an open photo and no loading or other export.
        val targetEngine = engine ?: return
        if (!hasPhoto || isExporting || isBatchExporting || busy) return
        // Close any wheel or mixer edit still in progress before exporting.
        finishMixerEdit(cancel = true)
        finishWheelEdit(cancel = true)
        // A group holding an unreadable value stops the export with that group's message, checked
        // in the order wheels, mixer, color, curves.
        if (params.unreadableColorWheels != null) {
            fail(app.getString(R.string.wheels_unsupported))
            return
        }
        if (params.unreadableChannelMixer != null) {
            fail(app.getString(R.string.mixer_unsupported))
            return
        }
        if (params.unreadableColorAdjustments != null) {
            fail(app.getString(R.string.color_unsupported))
            return
        }
        if (params.unreadableToneCurves != null) {
            fail(app.getString(R.string.curve_unsupported))
            return
        }
        // Pending preview work is recorded before the flags rise and handed to runExport.
        val pending = pendingPreviewWork()
        val sourceUri = currentUri ?: return
        // The render host lease is taken before any state changes; if it cannot start, an error is
        // shown and nothing else changes.
        val lease = try {
            RenderHostLease.begin(app)
        } catch (e: Exception) {
            fail("无法启动导出服务: ${e.message}")
            return
        }
        isExporting = true
        exportCancelRequested = false
        isExportCommitCompleted = false
        val snapshot = EditSnapshot.capture(params).toParams()
        val options = captureExportOptions()
        renderProgress = 0f
        renderStage = "准备导出"
        val background = viewModelScope.launch {
            runExport(this, sourceUri, snapshot, options, pending, targetEngine, lease)
        }
        // The lease is closed however the export job ends.
        background.invokeOnCompletion { lease.close() }
    }

    /**
     * Requests cancellation of a table project export unless its result is already
     * being committed.
     */
    internal fun cancelTableProjectExport() {
        if (!isExporting || isExportCommitCompleted) return
        exportCancelRequested = true
        renderStage = app.getString(R.string.table_output_cancelling)
        // The engine is only cancelled while the native render is running.
        if (tableNativeRendering) engine?.cancel()
    }


    internal fun exportTableProject(
        request: TableExportRequest,
        onFinished: (Result<String>) -> Unit
    ): Boolean {
        // Returns false without starting when there is no engine or other work is running; true
        // means the export coroutine has been launched.
        val engine = engine ?: return false
        if (busy || isExporting || isBatchExporting || isApplyingEdits) {
            return false
        }
        // The sidecar is saved before isExporting rises, because prepareVersionBoundary skips
        // saving during an export.
        prepareVersionBoundary()
        val preview = pendingPreviewWork()
        val uri = currentUri
        // Params come from committedParams, so an open drag contributes its start values.
        val params = EditSnapshot.capture(committedParams()).toParams()
        val lensCorrection = lensCorrectionActive
        isExporting = true
        exportCancelRequested = false
        isExportCommitCompleted = false
        renderProgress = 0f
        renderStage = app.getString(R.string.table_output_preparing)
        viewModelScope.launch {
            runTableExport(request, lensCorrection, engine, uri, params, onFinished, preview)
        }
        return true
    }

    /**
     * Starts engine creation once; calls while an engine exists or is being created do nothing.
     */
    fun createEngine() {
        if (engine != null) return
        if (engineCreateJob?.isActive == true) return
        busy = true
        engineCreateJob = viewModelScope.launch {
            CreateEngineLaunch(this@EditorViewModel)(this)
        }
    }

    /**
     * Restores any uncommitted color edits, cancels all in-flight photo work and
     * returns the new photo generation.
     */
    private fun invalidatePhotoWork(): Long {
        // Open drags are rolled back to their start values without committing, since the photo
        // they belonged to is being left.
        wheelStart?.let {
            params.colorWheels = it
            params.unreadableColorWheels = wheelStartUnreadable
        }
        wheelStart = null
        wheelStartUnreadable = null
        mixerStart?.let {
            params.channelMixer = it
            params.unreadableChannelMixer = mixerStartUnreadable
        }
        mixerStart = null
        mixerStartUnreadable = null
        colorStart?.let {
            params.colorAdjustments = it
            params.unreadableColorAdjustments = colorStartUnreadable
        }
        colorStart = null
        colorStartUnreadable = null
        curveStart?.let {
            params.toneCurves = it
            params.unreadableToneCurves = curveStartUnreadable
        }
        curveStart = null
        curveStartUnreadable = null
        smartApplyJob?.cancel()
        // All three generations rise, so jobs that captured the old values drop their results at
        // their next check.
        photoGeneration += 1
        renderGeneration += 1
        gradeGeneration += 1
        photoLoadJob?.cancel()
        pendingPreview = null
        frameRenderJob?.cancel()
        renderJob?.cancel()
        gradeJob?.cancel()
        cameraWbJob?.cancel()
        stockPreviewJob?.cancel()
        developedPreviewJob?.cancel()
        // A frame waiting for the engine belongs to the old photo and is dropped.
        pendingFrame = null
        engine?.cancel()
        // The new generation is returned so the caller can tag the work for the photo it opens
        // next.
        return photoGeneration
    }

    /**
     * Resets per-photo state to empty; the workbench lists, currentUri and params are left as they
     * are.
     */
    private fun clearPhotoState() {
        paramsUri = null
        photoInfo = emptyList()
        dateImprintMetadata = DateImprintMetadata()
        rawCamXyz = null
        sourceExif = null
        sourceBitmap = null
        rendered = null
        lastResult = null
        histogram = null
        previewLinear = null
        previewW = 0
        previewH = 0
        currentIsRaw = false
        matchedLensProfile = null
        matchedLens = null
        latitudeReadout = null
        latitudeDelta = null
        latitudeCanApply = false
        isCropping = false
        cropEditStart = null
        hasPhoto = false
        canUndo = false
        canRedo = false
        dirty = false
        errorMessage = null
    }

    /** Cancels and drops thumbnail jobs whose URI is no longer in [uris]. */
    private fun retainThumbnailRequests(uris: Set<Uri>) {
        // Keys are collected first because the map is changed inside the loop.
        val stale = thumbnailJobs.keys.filter { it !in uris }
        for (uri in stale) {
            thumbnailJobs.remove(uri)?.cancel()
        }
    }

    /**
     * Opening order: stale work is invalidated, currentUri set, old state cleared and params reset
     * before the load coroutine starts with the new generation.
     */
    fun openPhoto(uri: Uri) {
        if (isApplyingEdits || isExporting || isBatchExporting) return
        val generation = invalidatePhotoWork()
        currentUri = uri
        smartMessage = ""
        clearPhotoState()
        params = EditorParams()
        busy = true
        // The smart settings are read now, so a change during the load does not affect this photo.
        val style = smartStyle
        val autoSmart = smartAutoEnabled
        photoLoadJob = viewModelScope.launch {
            openPhoto(generation, this@EditorViewModel, autoSmart, uri, style)
        }
    }

    /**
     * Makes a small image for smart analysis with a 320-pixel limit: for RAW the embedded preview
     * when there is one, otherwise a reduced decode converted from linear ProPhoto to sRGB; other
     * files go through decodeSampled.
     */
    internal fun decodeSmartPreview(uri: Uri): Bitmap? {
        if (RawDecoder.isRaw(app, uri, queryDisplayName(uri))) {
            // The preview read stops when the view model is cleared or the calling thread is
            // interrupted.
            OriginalPreview.raw(app, uri, { cleared || Thread.currentThread().isInterrupted }, 320)?.let {
                return it
            }
            // use closes the native image once the bitmap has been built.
            return RawDecoder.decodeForExport(app, uri, 320).use { image ->
                Bitmap.createBitmap(
                    ColorPipeline.proPhotoLinearToSrgbArgb(
                        image.copySmallLinearRgb(), image.width, image.height
                    ),
                    image.width, image.height, Bitmap.Config.ARGB_8888
                )
            }
        }
        return decodeSampled(uri, 320)
    }



    /**
     * Returns stored params for the photo if any, otherwise analyses it and stores a suggestion;
     * null when disabled, when a stock list is empty, when no image decodes, or after a logged
     * failure.
     */
    internal suspend fun ensureSmartParams(
        uri: Uri,
        style: SmartDevelopStyle,
        enabled: Boolean
    ): EditorParams? {
        if (!enabled) return null
        try {
            // The mutex makes lookup, analysis and save one step, so two callers for the same
            // photo do not both analyse it.
            smartAnalysisMutex.withLock {
                val cached = withContext(Dispatchers.IO) { LoadStoredParams(this@EditorViewModel, uri)(this) }
                if (cached != null) return cached

                val catalog = withContext(Dispatchers.Main.immediate) {
                    LoadCatalog(this@EditorViewModel)(this)
                }
                // Analysis needs both film and paper lists.
                if (catalog.first.isEmpty() || catalog.second.isEmpty()) return null

                val analysisImage = withContext(Dispatchers.IO) { DecodeSmartPreviewTask(this@EditorViewModel, uri)(this) } ?: return null
                val suggestion = try {
                    withContext(Dispatchers.Default) {
                        RecommendSmartParams(analysisImage, style, catalog)(this)
                    }
                } finally {
                    // The analysis image is recycled whether the recommendation succeeds or
                    // throws.
                    analysisImage.recycle()
                }
                // A cancelled coroutine stops before saving.
                if (suggestion == null || !currentCoroutineContext().isActive) return null

                val committed = withContext(Dispatchers.IO) {
                    SaveSuggestionIfAbsent(this@EditorViewModel, uri, suggestion)(this)
                }
                // Only refresh the editor when the store kept this exact suggestion.
                if (committed === suggestion) {
                    withContext(Dispatchers.Main.immediate) {
                        MarkFreshlySmartDeveloped(this@EditorViewModel, uri)(this)
                        // Params change only if the photo is still on screen; history is then
                        // reseeded for them and a render scheduled.
                        if (currentUri == uri) {
                            params = committed
                            seedHistory(uri, committed)
                            scheduleRender()
                        }
                    }
                }
                return committed
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate, so it is rethrown before the general handler.
            throw e
        } catch (e: Exception) {
            // Storage failures are rethrown for the caller to report; other exceptions only skip
            // the analysis.
            if (e is EditStore.StorageException) throw e
            Log.w("SmartDevelop", "Image analysis skipped; original editing remains available", e)
            return null
        } catch (e: OutOfMemoryError) {
            // Running out of memory also falls back to manual settings.
            Log.w("SmartDevelop", "Analysis memory budget unavailable; using manual settings")
            return null
        }
    }

    /**
     * Runs smart develop over the given photos one at a time, replacing any queue already running;
     * progress is published only while this queue's generation is current.
     */
    private fun queueSmartDevelop(uris: List<Uri>) {
        if (!smartAutoEnabled || uris.isEmpty()) return
        smartQueueJob?.cancel()
        smartQueueGeneration += 1
        val generation = smartQueueGeneration
        val style = smartStyle
        smartImportTotal = uris.size
        smartImportCompleted = 0
        smartImportRunning = true
        smartQueueJob = viewModelScope.launch {
            var processed = 0
            var failed = 0
            try {
                for (uri in uris) {
                    // A newer queue or a cancellation stops this one before the next photo.
                    if (smartQueueGeneration != generation || !currentCoroutineContext().isActive) return@launch
                    try {
                        ensureSmartParams(uri, style, true)
                        if (currentUri == uri) {
                            smartMessage = getApplication<Application>().getString(R.string.smart_status_current_done)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A storage failure ends the whole queue; other failures, including
                        // running out of memory, count as failed and the queue goes on.
                        if (e is EditStore.StorageException) throw e
                        failed += 1
                    } catch (e: OutOfMemoryError) {
                        failed += 1
                    }
                    processed += 1
                    if (smartQueueGeneration == generation) smartImportCompleted = processed
                }
            } finally {
                // Only the current queue updates the flag and message, so a replaced queue's
                // cleanup cannot clear the new queue's state.
                if (smartQueueGeneration == generation) {
                    smartImportRunning = false
                    if (failed > 0) {
                        smartMessage = getApplication<Application>().getString(
                            R.string.smart_status_batch_partial,
                            failed
                        )
                    }
                }
            }
        }
    }


    /**
     * Runs smart develop on the open photo from its source bitmap, tagged with the current
     * generation, with a params copy and stock lists captured for the task.
     */
    internal fun applySmartDevelop() {
        if (busy || isExporting || isBatchExporting || !hasPhoto) return
        val source = sourceBitmap ?: return
        val generation = photoGeneration
        val style = smartStyle
        val snapshot = params.copy()
        val stocks = films.toList() to papers.toList()
        busy = true
        smartMessage = "正在分析当前照片…"
        smartApplyJob?.cancel()
        smartApplyJob = viewModelScope.launch {
            runSmartDevelop(generation, style, source, snapshot, stocks)
        }
    }

    /**
     * Empty lists are ignored, and the import starts only while nothing else is running.
     */
    fun importPhotos(uris: List<Uri>, keepExistingSession: Boolean = false) {
        if (uris.isEmpty() || busy || isApplyingEdits || isExporting || isBatchExporting) return
        viewModelScope.launch {
            importPhotos(keepExistingSession, uris)
        }
    }

    /**
     * Replaces the workbench with the given photos in order without duplicates, selects all of
     * them for batch export and opens the first.
     */
    fun openPhotos(uris: List<Uri>) {
        if (isApplyingEdits || uris.isEmpty() || isBatchExporting || isExporting) return
        // The leaving photo's sidecar is saved before the list changes.
        saveCurrentSidecar()
        photos = uris.distinct()
        batchExportSelection = photos.toSet()
        val kept = photos.toSet()
        retainThumbnailRequests(kept)
        thumbnails = thumbnails.filterKeys { it in kept }
        developedPreviews = developedPreviews.filterKeys { it in kept }
        galleryPreviews = galleryPreviews.filterKeys { it in kept }
        currentIndex = 0
        // Smart develop is queued before the first photo opens.
        queueSmartDevelop(photos)
        openPhoto(photos[0])
        persistWorkbench()
    }

    fun addPhotos(uris: List<Uri>, openSelected: Boolean = false) {
        if (isApplyingEdits || uris.isEmpty() || isBatchExporting || isExporting) return
        saveCurrentSidecar()
        // Merging keeps the existing order and appends new photos: [A, B] plus [B, C] gives [A, B,
        // C], with only C counted as inserted.
        val merged = (photos + uris).distinct()
        val inserted = uris.distinct().filterNot { it in photos }
        val originalUri = currentUri
        photos = merged
        queueSmartDevelop(inserted)
        // The selection keeps members still in the list and adds each inserted photo.
        batchExportSelection = (batchExportSelection intersect merged.toSet()) + inserted
        // currentIndex follows the current photo to its place in the merged list, or is 0 without
        // one.
        currentIndex = originalUri?.let { merged.indexOf(it).takeIf { index -> index >= 0 } } ?: 0
        when {
            // openSelected opens the first given photo; otherwise a photo opens only when none was
            // open.
            openSelected -> selectPhoto(merged.indexOf(uris.first()))
            originalUri == null -> openPhoto(merged.first())
        }
        persistWorkbench()
    }

    fun selectPhoto(index: Int) {
        // Out-of-range indexes and calls during transfers or exports are ignored.
        if (isApplyingEdits || index !in photos.indices || isBatchExporting || isExporting) return
        // Selecting the current photo again does nothing while it is loaded or still loading.
        if (index == currentIndex && currentUri == photos[index] &&
            (hasPhoto || photoLoadJob?.isActive == true)
        ) {
            return
        }
        saveCurrentSidecar()
        currentIndex = index
        openPhoto(photos[index])
        persistWorkbench()
    }

    fun previousPhoto() {
        if (currentIndex > 0) selectPhoto(currentIndex - 1)
    }

    fun nextPhoto() {
        if (currentIndex < photos.lastIndex) selectPhoto(currentIndex + 1)
    }

    fun removeCurrentPhoto() {
        // Removal needs no other work running and a valid current index.
        if (busy || isExporting || isBatchExporting || currentIndex !in photos.indices) return
        saveCurrentSidecar()
        // Work for the removed photo is invalidated before the list changes.
        invalidatePhotoWork()
        val removed = photos[currentIndex]
        val remaining = photos.filterIndexed { index, _ -> index != currentIndex }
        retainThumbnailRequests(remaining.toSet())
        thumbnails = thumbnails - removed
        developedPreviews = developedPreviews - removed
        discardGalleryPreview(removed)
        photos = remaining
        batchExportSelection = batchExportSelection - removed
        if (remaining.isNotEmpty()) {
            // The index is clamped to the shorter list: removing index 2 of three photos opens the
            // new index 1.
            currentIndex = currentIndex.coerceAtMost(remaining.lastIndex)
            openPhoto(remaining[currentIndex])
        } else {
            // With no photos left, the editor returns to its empty state and clearSessionWork runs
            // in a coroutine.
            currentUri = null
            currentIndex = 0
            clearPhotoState()
            busy = false
            viewModelScope.launch { clearSessionWork() }
        }
        persistWorkbench()
    }

    fun removePhotoFromSession(uri: Uri) {
        if (busy || isExporting || isBatchExporting) return
        val index = photos.indexOf(uri).takeIf { it >= 0 } ?: return
        // The current photo goes through removeCurrentPhoto, which stops its work and opens a
        // neighbour.
        if (index == currentIndex) {
            removeCurrentPhoto()
            return
        }
        val remaining = photos.filter { it != uri }
        retainThumbnailRequests(remaining.toSet())
        thumbnails = thumbnails - uri
        developedPreviews = developedPreviews - uri
        discardGalleryPreview(uri)
        photos = remaining
        batchExportSelection = batchExportSelection - uri
        // Removing a photo before the current one shifts the index down, so it still points at the
        // same photo.
        if (index < currentIndex) currentIndex -= 1
        persistWorkbench()
        toast("已从当前展厅移除；原始照片未删除")
    }

    /**
     * Cancels open drags, then saves params to the current photo's sidecar only when they were
     * loaded for that photo.
     */
    private fun saveCurrentSidecar() {
        finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
        currentUri?.takeIf { paramsUri == it }?.let { EditStore.save(app, it, params) }
    }

    fun loadThumbnail(uri: Uri) {
        // A thumbnail loads once per workbench photo; photos with a bitmap or a running job are
        // skipped.
        if (uri !in photos || uri in thumbnails || thumbnailJobs[uri]?.isActive == true) return
        val request = viewModelScope.launch {
            EditorViewModelLoadThumbnailRequest(this@EditorViewModel, uri)()
        }
        thumbnailJobs[uri] = request
    }

    fun setBatchExportPhotoSelected(uri: Uri, selected: Boolean) {
        // Selection changes are refused while other work runs and for photos outside the
        // workbench.
        if (busy || isExporting || isBatchExporting || uri !in photos) return
        batchExportSelection = if (selected) batchExportSelection + uri else batchExportSelection - uri
        persistWorkbench()
    }

    fun selectAllBatchExportPhotos(selected: Boolean) {
        if (busy || isExporting || isBatchExporting) return
        batchExportSelection = if (selected) photos.toSet() else emptySet()
        persistWorkbench()
    }

    fun batchExport() {
        val client = engine ?: return
        if (busy || isBatchExporting || isExporting) return
        // Batch export covers the selected photos in workbench order; nothing starts when the
        // selection is empty.
        val targets = selectedBatchExportPhotos
        if (targets.isEmpty()) return
        val options = captureExportOptions()
        val style = smartStyle
        val auto = smartAutoEnabled
        val interrupted = pendingPreviewWork()
        val lease = try {
            RenderHostLease.begin(app)
        } catch (error: Exception) {
            fail("无法启动导出服务: ${error.message}")
            return
        }
        isBatchExporting = true
        exportCancelRequested = false
        isExportCommitCompleted = false
        renderProgress = 0f
        renderStage = "准备批量导出"
        // The open photo's sidecar is written before the snapshots are taken.
        saveCurrentSidecar()
        val originalUri = currentUri
        val currentParams = EditSnapshot.capture(params).toParams()
        // The open photo uses its live edits; the others use their saved sidecars
        val snapshots = targets.associateWith { uri ->
            val saved = if (uri == originalUri) currentParams else EditStore.load(app, uri)
            // A photo with no saved params maps to null.
            saved?.let { EditSnapshot.capture(it) }
        }
        val job = viewModelScope.launch {
            BatchExportJob(
                this@EditorViewModel, targets, options, client, currentParams, snapshots, style, auto, lease, interrupted,
            )(this)
        }
        // The lease is closed when the batch job ends, whatever the outcome.
        job.invokeOnCompletion { lease.close() }
    }

    /**
     * Runs an engine action on the open photo's state captured here: params, options, generations,
     * and the preview frame with its size and color space, all taken before the flags rise.
     */
    private fun runExportAction(
        label: String,
        maxLongEdge: Int,
        outputColorSpace: String,
        action: suspend EngineClient.(EditorParams, Long, Long, ExportOptions) -> Unit
    ) {
        val client = engine ?: return
        if (!hasPhoto || busy || isExporting || isBatchExporting) return
        val uri = currentUri
        val frozen = EditSnapshot.capture(params).toParams()
        val options = captureExportOptions()
        val photo = photoGeneration
        val renderGeneration = renderGeneration
        val authoritative = previewLinear
        val authoritativeW = previewW
        val authoritativeH = previewH
        val authoritativeInputColorSpace = previewInputColorSpace
        val interrupted = pendingPreviewWork()
        isExporting = true
        exportCancelRequested = false
        isExportCommitCompleted = false
        renderProgress = 0f
        renderStage = "准备$label"
        viewModelScope.launch {
            ExportActionTask(
                this@EditorViewModel, label, action, client, frozen, photo, renderGeneration, options, uri,
                maxLongEdge, outputColorSpace, authoritative, interrupted, authoritativeW, authoritativeH,
                authoritativeInputColorSpace,
            ).run { execute() }
        }
    }

    /**
     * Runs the DI action at the export resolution with sRGB output.
     */
    fun exportDi() = runExportAction("DI TIFF", exportRes, "sRGB") { editParams, photo, render, options ->
        exportDi(this, editParams, photo, render, options)
    }

    /** Proof render at the export geometry, capped at 3400 px on the long edge. */
    fun softProof() = (if (exportFormat == "TIFF") exportColorSpace else "sRGB").let { proofSpace ->
        runExportAction("软打样", if (exportRes > 0) exportRes.coerceAtMost(3400) else 3400, proofSpace) {
            // The proof space is the export color space only for TIFF, otherwise sRGB; saveResult
            // picks the encoder from the options and the saved name is shown in a toast.
            editParams, photo, render, options ->
            val proof = softProofRender(this)
            toast("已保存 ${saveResult(proof, "proof", editParams, options)}")
        }
    }

    /** High-resolution preview render at 3400 px on the long edge. */
    fun previewTier() = (if (exportFormat == "TIFF") exportColorSpace else "sRGB").let { tierSpace ->
        runExportAction("高清预览", 3400, tierSpace) {
            // Uses the same color space rule as softProof.
            editParams, photo, render, options ->
            previewTier(this, editParams, render, photo, options, tierSpace)
        }
    }

    fun openTestImage() {
        if (isExporting || isBatchExporting) return
        // Bumping the smart generation and cancelling its job stops the import queue before the
        // workbench is emptied.
        smartQueueGeneration += 1L
        smartQueueJob?.cancel()
        smartImportRunning = false
        invalidatePhotoWork()
        clearPhotoState()
        currentUri = null
        retainThumbnailRequests(emptySet())
        rawCamXyz = null
        sourceBitmap = null
        sourceExif = null
        photos = emptyList()
        batchExportSelection = emptySet()
        thumbnails = emptyMap()
        developedPreviews = emptyMap()
        galleryPreviews = emptyMap()
        currentIndex = 0
        resetGeometry()
        // The gradient runs from 0 at the left or top edge to 1 at the right or bottom edge: x =
        // 511 gives 511 / 511 = 1.
        val w = 512
        val h = 512
        // Linear gradient: red along x, green along y, constant blue
        val linear = FloatArray(w * h * 3)
        for (y in 0 until h) for (x in 0 until w) {
            // Three floats per pixel in row-major order, so pixel (x, y) starts at (y * 512 + x) *
            // 3.
            val o = (y * w + x) * 3
            linear[o] = x / (w - 1f); linear[o + 1] = y / (h - 1f); linear[o + 2] = 0.5f
        }
        // Without an engine, openFrame keeps this frame pending and starts engine creation.
        openFrame(linear, w, h)
    }

    fun release() {
        // releaseEngine runs in viewModelScope, so it is cancelled if the view model is cleared
        // first.
        viewModelScope.launch {
            releaseEngine()
        }
    }

    /**
     * Captures the current export settings, including the lens correction flag.
     */
    private fun captureExportOptions() = ExportOptions(
        exportFormat, exportRes, exportColorSpace, jpegQuality,
        exportKeepCapture, exportKeepLocation, lensCorrectionActive
    )



    private fun saveBitmap(
        bitmap: Bitmap,
        suffix: String,
        options: ExportOptions,
        metadata: ExportMetadata = ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
    ): String {
        // Only PNG and JPEG are produced here; any other format value is written as JPEG.
        val png = options.format == "PNG"
        val ext = if (png) "png" else "jpg"
        val mime = if (png) "image/png" else "image/jpeg"
        val filename = "Theia_$suffix.$ext"
        val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // A nanosecond timestamp keeps staging names apart, and the staging file is deleted in
        // finally whether publishing succeeds or not.
        val staging = File(app.cacheDir, "export_${System.nanoTime()}.$ext")
        try {
            staging.outputStream().use { out ->
                val compressed = bitmap.compress(format, options.jpegQuality.coerceIn(1, 100), out)
                // A false return from compress becomes an exception, so nothing is published; PNG
                // ignores the quality value.
                check(compressed) { "图片编码失败" }
            }
            // Metadata is written into the staged file before it is copied out.
            metadata.attach(staging, bitmap.width, bitmap.height)
            return publishExport(staging, filename, mime)
        } finally {
            staging.delete()
        }
    }

    /**
     * 原生结果按格式编码并发布：PNG、JPEG（行写入器可用时）与 TIFF 直接行流写出，
     * 其他情况先转换为 Bitmap 再编码；记录耗时与内存占用。
     */
    fun saveNativeResult(
        result: Rgba16Source,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
        metadata: ExportMetadata = ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
    ): String {
        // The stage name includes the format, for example encode_publish_JPEG, and completed stays
        // false if encoding throws.
        val stage = "encode_publish_${options.format}"
        val start = SystemClock.elapsedRealtime()
        var completed = false
        try {
            val saved = encodeNativeResult(result, suffix, editParams, options, metadata)
            completed = true
            return saved
        } finally {
            val runtime = Runtime.getRuntime()
            Log.i(
                "SpkExport",
                "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - start} " +
                    "completed=$completed " +
                    "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                    "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
            )
        }
    }

    private fun encodeNativeResult(
        result: Rgba16Source,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
        metadata: ExportMetadata,
    ): String {
        // PNG, and JPEG when its row writer is available, stream graded rows straight to the
        // output; each writer receives the cancellation check.
        if (options.format == "PNG") {
            return exportPublisher().write("Theia_$suffix.png", "image/png") { output ->
                PngRowWriter.write(result, grade(editParams), output, ::checkExportCancellation, metadata)
            }
        }
        if (options.format == "JPEG" && JpegRowWriter.available) {
            return exportPublisher().write("Theia_$suffix.jpg", "image/jpeg") { output ->
                JpegRowWriter.write(
                    app,
                    result,
                    grade(editParams),
                    options.jpegQuality,
                    output,
                    ::checkExportCancellation,
                    metadata,
                )
            }
        }
        // TIFF embeds the Display P3 profile for that space and the bundled sRGB profile for any
        // other; readSrgbIcc may return null.
        if (options.format == "TIFF") {
            val icc = when (options.colorSpace) {
                "Display P3" -> DisplayP3Icc.generate()
                else -> readSrgbIcc()
            }
            return exportPublisher().write("Theia_$suffix.tiff", "image/tiff") { output ->
                TiffWriter.writeNative(
                    result,
                    grade(editParams),
                    icc,
                    output,
                    ::checkExportCancellation,
                    metadata,
                )
            }
        }
        // The remaining cases, including JPEG without the row writer, convert to a bitmap and go
        // through saveBitmap; the bitmap is recycled afterwards.
        val bitmap = Rgba16Bitmap.convert(result, grade(editParams), ::checkExportCancellation)
        return try {
            saveBitmap(bitmap, suffix, options, metadata)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Builds a publisher wired to this model's cancellation check; on commit the cancel flag is
     * cleared and the commit marked, so later cancel requests are ignored.
     */
    private fun exportPublisher(): ExportPublisher = ExportPublisher(
        app,
        ::checkExportCancellation,
        onCommitted = {
            exportCancelRequested = false
            isExportCommitCompleted = true
        },
    ).apply {
        // The active export task is told the prepared output and asked to verify its source before
        // commit.
        onPrepared = { output -> activeExportTask?.publishing(output) }
        onReadyToCommit = { activeExportTask?.verifySource() }
    }

    /** 将本地暂存文件分块复制到发布目标，每块写入前检查是否已取消。 */
    private fun publishExport(tmp: File, name: String, mime: String): String =
        exportPublisher().write(name, mime) { out ->
            tmp.inputStream().use { input ->
                val buf = ByteArray(65536)
                // Copies in 64 KiB chunks with a cancellation check before each read, so a cancel
                // stops the copy within one chunk.
                while (true) {
                    checkExportCancellation()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
        }

    /**
     * Saves a graded engine result: TIFF through saveTiff, other formats through a bitmap.
     */
    private fun saveResult(
        result: SpkResult,
        suffix: String,
        editParams: EditorParams = params,
        options: ExportOptions = captureExportOptions(),
    ): String = when (options.format) {
        "TIFF" -> saveTiff(result, suffix, editParams, options)
        else -> saveBitmap(convertToBitmap(result, editParams), suffix, options)
    }

    private fun saveTiff(
        result: SpkResult,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
    ): String {
        // The grade and ICC choice match the native TIFF path, applied here to the packed 16-bit
        // result.
        val grade = grade(editParams)
        val icc = when (options.colorSpace) {
            "Display P3" -> com.seldetix.android.core.color.DisplayP3Icc.generate()
            else -> readSrgbIcc()
        }
        return exportPublisher().write("Theia_$suffix.tiff", "image/tiff") { out ->
            TiffWriter.writeRgba16(
                result.packedRgba16,
                result.width,
                result.height,
                grade,
                icc,
                out,
                ::checkExportCancellation,
                ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
            )
        }
    }

    /** 保存 DI 版 TIFF：直接写出原生结果，不做调色、不嵌入 ICC。 */
    fun saveDiTiff(result: NativeRenderResult, suffix: String, options: ExportOptions): String {
        // The DI file name carries its own prefix, and the writer receives no grade and no ICC
        // profile.
        val filename = "Theia_DI_$suffix.tiff"
        return exportPublisher().write(filename, "image/tiff") { out ->
            TiffWriter.writeNative(
                result,
                null,
                null,
                out,
                ::checkExportCancellation,
                ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
            )
        }
    }

    /**
     * Reads the bundled sRGB profile; any failure returns null.
     */
    private fun readSrgbIcc(): ByteArray? = try {
        app.assets.open("engine/resources/io/sRGB.icc").use { it.readBytes() }
    } catch (_: Exception) { null }

    fun queryDisplayName(uri: Uri): String? {
        return try {
            // The first column of the first row is the display name; with no row, a null value or
            // any exception, the URI's last path segment is used.
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && cursor.columnCount > 0) {
                    cursor.getString(0)?.let { return it }
                }
            }
            uri.lastPathSegment
        } catch (_: Exception) {
            uri.lastPathSegment
        }
    }

    /** 读取编辑源的 EXIF；需保留位置且已获媒体位置授权时，优先读取媒体库原始文件。 */
    internal fun readExif(
        uri: Uri,
        keepLocation: Boolean = exportKeepLocation,
    ): ExifInterface? {
        // An edit source that cannot be resolved gives no EXIF.
        val canonical = runCatching { EditStore.editSourceUri(app, uri) }
            .getOrNull() ?: return null
        // The unredacted original is requested only when location is kept, the URI belongs to the
        // media store on API level Q or later, and media location access is granted; otherwise, or
        // if that read fails, the normal stream is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            keepLocation &&
            canonical.authority == MediaStore.AUTHORITY &&
            ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val originalExif = runCatching {
                app.contentResolver.openInputStream(
                    MediaStore.setRequireOriginal(canonical),
                )?.use(::ExifInterface)
            }.getOrNull()
            if (originalExif != null) return originalExif
        }
        return runCatching {
            app.contentResolver.openInputStream(canonical)?.use(::ExifInterface)
        }.getOrNull()
    }



    /**
     * Decodes an image scaled so its long edge is near maxLongEdge, in sRGB unless
     * preserveColorSpace is set.
     */
    internal fun decodeSampled(
        uri: Uri,
        maxLongEdge: Int,
        preserveColorSpace: Boolean = false,
    ): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(app.contentResolver, uri)
            // The software allocator gives a bitmap whose pixels can be read and copied, which
            // hardware bitmaps do not allow.
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                if (!preserveColorSpace) {
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                }
                // Only images larger than the limit are scaled: 6000 x 4000 with a limit of 2000
                // gives ratio 1/3 and 2000 x 1333, each side at least 1.
                val originalLongEdge = maxOf(info.size.width, info.size.height)
                if (originalLongEdge > maxLongEdge) {
                    val ratio = maxLongEdge.toDouble() / originalLongEdge.toDouble()
                    decoder.setTargetSize(
                        (info.size.width * ratio).roundToInt().coerceAtLeast(1),
                        (info.size.height * ratio).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        }
        // On older versions the bounds are read first, then the image is decoded with a
        // power-of-two sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        var sampleSize = 1
        // The sample size doubles while the halved edge still reaches the limit: 6000 with a limit
        // of 2000 stops at 2 and decodes to 3000, so the result can stay above the limit.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxLongEdge) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
            if (!preserveColorSpace) {
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            }
        }
        val decoded = app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: throw IllegalArgumentException("无法解码此图片，请选择有效的 JPEG、PNG、WebP 或支持的 RAW 文件")
        // 按 EXIF 方向对完整解码结果做旋转/镜像。
        val orientation = readExif(uri)?.getAttributeInt(
            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL,
        ) ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
        // This path applies the EXIF orientation with a matrix; an unlisted value leaves it
        // identity and the decoded bitmap is returned as it is.
        val matrix = Matrix()
        when (orientation) {
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                matrix.setScale(-1f, 1f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.setRotate(180f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                matrix.setScale(1f, -1f)
            // Transpose is a 90 degree rotation followed by a horizontal mirror; transverse is the
            // same with 270 degrees.
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.setRotate(90f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.setRotate(270f)
        }
        return if (matrix.isIdentity) {
            decoded
        } else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
    }

    /** 解码导出用 sRGB 位图；maxLongEdge 为 0 表示不限制长边。 */
    fun decodeBitmapForExport(uri: Uri, maxLongEdge: Int): Bitmap {
        // A limit of 0 is passed on as Int.MAX_VALUE, so nothing is scaled.
        val requested = if (maxLongEdge == 0) Int.MAX_VALUE else maxLongEdge
        val decoded = decodeSampled(uri, requested)
        val decodedLongEdge = maxOf(decoded.width, decoded.height)
        if (maxLongEdge == 0 || decodedLongEdge <= maxLongEdge) return decoded

        // The BitmapFactory path samples by powers of two, so the long edge can still
        // exceed the requested limit; scale it down to the exact size.
        val ratio = maxLongEdge.toFloat() / decodedLongEdge.toFloat()
        // For example, a 3000 x 2000 decode with a limit of 2000 becomes 2000 x 1333.
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * ratio).roundToInt().coerceAtLeast(1),
            (decoded.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * Bilinearly downsizes linear ProPhoto RAW data so its long edge fits [maxLongEdge];
     * 0 keeps the original size. The camera metadata is carried over unchanged.
     */
    private fun resizeRaw(raw: RawDecodeResult, maxLongEdge: Int): RawDecodeResult {
        // Returns the input untouched when the limit is 0 or the long edge already fits.
        val inputLongEdge = maxOf(raw.width, raw.height)
        if (maxLongEdge == 0 || inputLongEdge <= maxLongEdge) return raw
        val ratio = maxLongEdge.toDouble() / inputLongEdge.toDouble()
        val width = (raw.width * ratio).roundToInt().coerceAtLeast(1)
        val height = (raw.height * ratio).roundToInt().coerceAtLeast(1)
        val output = FloatArray(width * height * 3)
        for (y in 0 until height) {
            // Pixel centres are mapped back to source coordinates and clamped to the image, so
            // edge pixels reuse the last row or column instead of reading past it.
            val sourceY = ((y + 0.5) * raw.height / height - 0.5).coerceIn(0.0, (raw.height - 1).toDouble())
            val y0 = sourceY.toInt()
            val y1 = (y0 + 1).coerceAtMost(raw.height - 1)
            val fy = sourceY - y0
            for (x in 0 until width) {
                val sourceX = ((x + 0.5) * raw.width / width - 0.5).coerceIn(0.0, (raw.width - 1).toDouble())
                val x0 = sourceX.toInt()
                val x1 = (x0 + 1).coerceAtMost(raw.width - 1)
                val fx = sourceX - x0
                val outBase = (y * width + x) * 3
                for (c in 0 until 3) {
                    val topLeft = raw.linearProPhoto[(y0 * raw.width + x0) * 3 + c]
                    val topRight = raw.linearProPhoto[(y0 * raw.width + x1) * 3 + c]
                    val bottomLeft = raw.linearProPhoto[(y1 * raw.width + x0) * 3 + c]
                    val bottomRight = raw.linearProPhoto[(y1 * raw.width + x1) * 3 + c]
                    // Blends horizontally along the top and bottom rows, then vertically between
                    // them; fx 0.25 weights the left pixel 0.75.
                    val top = topLeft * (1.0 - fx) + topRight * fx
                    val bottom = bottomLeft * (1.0 - fx) + bottomRight * fx
                    output[outBase + c] = (top * (1.0 - fy) + bottom * fy).toFloat()
                }
            }
        }
        return RawDecodeResult(
            width = width,
            height = height,
            linearProPhoto = output,
            make = raw.make,
            model = raw.model,
            lens = raw.lens,
            focal = raw.focal,
            camMul = raw.camMul,
            camXyz = raw.camXyz,
        )
    }

    /** 取消后台任务、回收内存位图，并在引擎调度器上释放引擎。 */
    override fun onCleared() {
        // The smart jobs are cancelled first, then cleared is set so decode and export
        // cancellation checks fire.
        smartQueueJob?.cancel()
        smartApplyJob?.cancel()
        cleared = true
        invalidatePhotoWork()
        // invalidatePhotoWork does not cover gallery jobs, so they are cancelled here; every
        // cached bitmap is then recycled once, deduplicated by identity because one bitmap can sit
        // in several maps.
        galleryPreviewJobs.values.forEach(Job::cancel)
        galleryPreviewJobs.clear()
        (
            thumbnails.values + developedPreviews.values + galleryPreviews.values +
                viewingPhotos.map(Pair<String, Bitmap>::second)
        )
            .distinctBy(System::identityHashCode)
            .forEach { if (!it.isRecycled) it.recycle() }
        renderJob?.cancel()
        gradeJob?.cancel()
        cameraWbJob?.cancel()
        // engine is set to null before the close is launched, so code here cannot start new work
        // on the old engine.
        val old = engine
        engine = null
        if (old != null) {
            // Release the old engine on the engine dispatcher in a scope that outlives this model.
            CoroutineScope(SupervisorJob() + engineDispatcher).launch {
                OnClearedCloseCoroutine(this@EditorViewModel, old)()
            }
        }
        super.onCleared()
    }

    /**
     * Which preview work was running when an export began, and for which photo generation;
     * resumePreview reads it afterwards.
     */
    internal data class InterruptedPreview(
        val photo: Long,
        val render: Boolean,
        val grade: Boolean,
    )

    /**
     * A linear frame waiting for rendering, tagged with the photo and render generations and the
     * edit it was opened with.
     */
    internal data class PendingFrame(
        val pixels: FloatArray,
        val width: Int,
        val height: Int,
        val inputColorSpace: String,
        val photo: Long,
        val revision: Long,
        val edit: EditSnapshot,
    )

    /**
     * A result being graded; publishPreview copies renderRequest to publishedRenderRequest when it
     * is set.
     */
    internal data class PendingPreview(
        val result: SpkResult,
        val colorSpace: String,
        val photo: Long,
        val revision: Long,
        val renderRequest: Long? = null,
    )

    /**
     * Initializers and init blocks run in the order they are written, so properties declared below
     * this block, such as dateImprintMetadataState, are still unset while it runs. viewModelScope
     * starts on Dispatchers.Main.immediate, so when this runs on the main thread, loadCatalog
     * runs here until its first suspension. Anything either call reads must be declared above.
     */
    init {
        viewModelScope.launch { loadCatalog() }
        createEngine()
    }

    private val dateImprintMetadataState = mutableStateOf(DateImprintMetadata())
    var dateImprintMetadata by dateImprintMetadataState

}

/**
 * Copies every key of delta into this object, overwriting existing values and skipping the _schema
 * key.
 */
private fun JSONObject.merge(delta: JSONObject) { for (k in delta.keys()) if (k != "_schema") put(k, delta.get(k)) }
