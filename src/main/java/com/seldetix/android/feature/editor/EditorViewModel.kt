package com.seldetix.android.feature.editor

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.export.ExportCoordinator
import com.seldetix.android.data.local.RecipeStore
import com.seldetix.android.data.metadata.DateImprintMetadata
import com.seldetix.android.engine.EngineTaskQueue
import com.seldetix.android.feature.gallery.SavedPhotosController
import com.seldetix.android.feature.lighttable.LightTableProjectsController
import com.seldetix.android.feature.lighttable.TableOutputController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class EditorViewModel(application: Application) :
    AndroidViewModel(application) {

    private companion object {
        const val GALLERY_PREVIEW_CACHE_SIZE = 6
    }

    internal val app: Application get() = getApplication()
    /**
     * Created only on first use; each controller runs its work in viewModelScope, so that work is
     * cancelled when the view model is cleared.
     */
    internal val savedPhotos by lazy { SavedPhotosController(app, viewModelScope) }
    internal val lightTableProjects by lazy { LightTableProjectsController(app, viewModelScope) }
    internal val tableOutput by lazy { TableOutputController(app, viewModelScope) }

    /** Saves the open photo's sidecar, unless a load, export or edit transfer is running. */
    internal fun prepareVersionBoundary() {
        if (!busy && !isExporting && !isBatchExporting && !isApplyingEdits) saveCurrentSidecar()
    }

    private val sessionPersistence by lazy { EditSessionPersistence(app, viewModelScope) }
    internal val editPresets by lazy { EditPresetController(app, viewModelScope) }

    private var workbenchChanged = false

    /** Persists workbench order, cursor and batch selection. */
    private fun persistWorkbench() {
        workbenchChanged = true
        // This is null when currentIndex is outside the list, for example when photos is empty.
        val current = photos.getOrNull(currentIndex)?.toString()
        // LinkedHashSet keeps the selection in its iteration order when it is stored.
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
        // This saves the sidecar of the photo being left before photos and currentIndex are
        // replaced; after that they point into the new session.
        saveCurrentSidecar()
        photos = photoUris
        // indexOf gives -1 when the saved current photo is missing from the list, and that falls
        // back to the first photo. For example, photos [a, b] with current c open a at index 0.
        currentIndex = session.photos.indexOf(session.current).coerceAtLeast(0)
        batchExportSelection = session.selected.map(Uri::parse).toSet()
        retainThumbnailRequests(photoUris.toSet())
        // The cache filters compare against photos, so the new list must be assigned before them;
        // each map then keeps only bitmaps for photos in the restored session.
        thumbnails = thumbnails.filterKeys { it in photos }
        developedPreviews = developedPreviews.filterKeys { it in photos }
        galleryPreviews = galleryPreviews.filterKeys { it in photos }
        // The index is always valid here: the list is non-empty and the index lies between 0 and
        // its last position.
        openPhoto(photoUris[currentIndex])
        // This runs after the open call, so the stored session holds the restored order, cursor
        // and selection.
        persistWorkbench()
    }

    internal val undoHistory = mutableMapOf<String, MutableList<String>>()
    internal val redoHistory = mutableMapOf<String, MutableList<String>>()
    internal var lastHistoryKey: String? = null
    private var lastHistoryEditMs: Long = 0L
    internal var suppressHistory = false
    private var colorStart: ColorAdjustments? = null
    private var mixerStart: ChannelMixer? = null
    private var wheelStart: ColorWheels? = null
    private var curveStart: ToneCurves? = null
    private var colorStartUnreadable: String? = null
    private var mixerStartUnreadable: String? = null
    private var wheelStartUnreadable: String? = null
    private var curveStartUnreadable: String? = null
    internal var pendingPreview: PendingPreview? = null
    internal var pendingFrame: PendingFrame? = null
    private var renderJob: kotlinx.coroutines.Job? = null
    private var frameRenderJob: kotlinx.coroutines.Job? = null
    internal var stockPreviewJob: kotlinx.coroutines.Job? = null
    internal var photoLoadJob: kotlinx.coroutines.Job? = null
    private var developedPreviewJob: Job? = null
    private var engineCreateJob: Job? = null
    private var smartApplyJob: Job? = null
    /**
     * Volatile so background work on other threads reads the latest value without locking.
     */
    @Volatile
    internal var photoGeneration: Long = 0L

    @Volatile
    internal var activeExportTask: ExportCoordinator.Task? = null

    @Volatile
    internal var exportCancelRequested = false

    @Volatile
    internal var cleared = false

    @Volatile
    internal var tableNativeRendering = false

    /** Thrown when an export is cancelled or the view model has been cleared. */
    internal class ExportCancelled : java.util.concurrent.CancellationException("Export cancelled")

    /**
     * Export work calls this between steps to stop early. Both flags are volatile, so a request
     * made on another thread is seen at the next check.
     */
    internal fun checkExportCancellation() {
        if (exportCancelRequested || cleared) throw ExportCancelled()
    }

    internal var renderRequest = 0L
    internal var publishedRenderRequest = 0L
    @Volatile
    internal var renderGeneration = 0L
    internal var gradeRequest = 0L
    internal var gradeGeneration = 0L
    internal var paramsUri: Uri? = null
    internal var sourceExif: ExifInterface? = null
    internal var previewW = 0
    internal var previewH = 0
    internal var previewLinear: FloatArray? = null
    internal var rawCamXyz: FloatArray? = null
    internal val engineTasks = EngineTaskQueue()
    private var smartQueueJob: kotlinx.coroutines.Job? = null
    internal var smartQueueGeneration = 0L
    /**
     * Lazy, so the shared cache is looked up only when first needed, not while the view model is
     * built.
     */
    internal val renderCache by lazy { ExportRenderCache.get(app.applicationContext) }
    /**
     * This reads engineTasks, so it must stay below that declaration; moved above it, it would
     * read a property that is not yet set.
     */
    internal val engineDispatcher: CoroutineDispatcher = engineTasks.dispatcher
    internal var wbJob: kotlinx.coroutines.Job? = null
    private var cameraWbJob: kotlinx.coroutines.Job? = null
    private val isApplyingEditsState = mutableStateOf(false)
    internal var isApplyingEdits by isApplyingEditsState

    private val editTransferErrorState = mutableStateOf<String?>(null)
    var editTransferError by editTransferErrorState
    private val editTransferRevisionState = mutableStateOf(0)
    var editTransferRevision by editTransferRevisionState
    private val previewWorkRunningState = mutableStateOf(false)
    var previewWorkRunning by previewWorkRunningState
        private set
    internal var matchedLensProfile: com.seldetix.android.engine.LensProfile? = null


    private val paramsState = mutableStateOf(EditorParams())
    var params by paramsState
        private set

    private val engineState = mutableStateOf<RenderEngine?>(null)
    var engine by engineState
        private set

    private val renderedState = mutableStateOf<Bitmap?>(null)
    var rendered by renderedState
        private set

    private val lastResultState = mutableStateOf<ImageF?>(null)
    var lastResult by lastResultState
        private set

    private val histogramState = mutableStateOf<Histogram?>(null)
    var histogram by histogramState
        private set

    private val sourceBitmapState = mutableStateOf<Bitmap?>(null)
    var sourceBitmap by sourceBitmapState
        private set

    private val filmsState = mutableStateOf<List<String>>(emptyList())
    var films by filmsState
        private set
    private val papersState = mutableStateOf<List<String>>(emptyList())
    var papers by papersState
        private set

    private val hasPhotoState = mutableStateOf(false)
    var hasPhoto by hasPhotoState
        private set

    private val isCroppingState = mutableStateOf(false)
    var isCropping by isCroppingState
        private set

    private var cropEditStart: FloatArray? = null

    private val cropAspectState = mutableStateOf("原始")
    var cropAspect by cropAspectState

    private var latitudeDelta: JSONObject? = null

    private val isExportingState = mutableStateOf(false)
    var isExporting by isExportingState
        private set
    private val isExportCommitCompletedState = mutableStateOf(false)
    internal var isExportCommitCompleted by isExportCommitCompletedState

    private val exportFormatState = mutableStateOf("JPEG")
    var exportFormat by exportFormatState

    private val exportResState = mutableStateOf(2560)
    var exportRes by exportResState

    private val exportColorSpaceState = mutableStateOf("sRGB")
    var exportColorSpace by exportColorSpaceState

    private val jpegQualityState = mutableStateOf(95)
    var jpegQuality by jpegQualityState

    /**
     * Capture data is kept and location is dropped by default, until the stored preferences say
     * otherwise.
     */
    private val exportPreferences = app.getSharedPreferences("export_metadata", Context.MODE_PRIVATE)
    private var keepCaptureState by mutableStateOf(exportPreferences.getBoolean("capture", true))
    private var keepLocationState by mutableStateOf(exportPreferences.getBoolean("location", false))

    private val recipesState = mutableStateOf(RecipeStore.load(app))
    var recipes: List<SavedRecipe> by recipesState

    private val smartPreferences = app.getSharedPreferences("smart_develop", Context.MODE_PRIVATE)
    /**
     * Automatic smart develop is on by default, until the stored preference turns it off.
     */
    private var smartAutoState by mutableStateOf(
        smartPreferences.getBoolean("automatic", true)
    )
    private var smartStyleState by mutableStateOf(
        SmartDevelopStyle.from(smartPreferences.getString("style", "cinema") ?: "")
    )
    private val smartImportRunningState = mutableStateOf(false)
    var smartImportRunning: Boolean by smartImportRunningState
    private val smartImportCompletedState = mutableStateOf(0)
    var smartImportCompleted: Int by smartImportCompletedState
    private val smartImportTotalState = mutableStateOf(0)
    var smartImportTotal: Int by smartImportTotalState
    private val smartMessageState = mutableStateOf("")
    var smartMessage: String by smartMessageState
    private val smartAnalysisMutex = Mutex()
    internal val freshlySmartDeveloped = mutableSetOf<Uri>()

    private val logState = mutableStateOf("（未创建引擎）\n")
    var log by logState
        private set

    private val currentUriState = mutableStateOf<Uri?>(null)
    internal var currentUri by currentUriState



    private val photoInfoState = mutableStateOf<List<PhotoInfo>>(emptyList())
    internal var photoInfo  by photoInfoState

    private val photosState = mutableStateOf<List<Uri>>(emptyList())
    var photos  by photosState
        private set
    private val batchExportSelectionState = mutableStateOf<Set<Uri>>(emptySet())
    var batchExportSelection  by batchExportSelectionState
        private set
    private val currentIndexState = mutableStateOf(0)
    var currentIndex  by currentIndexState
        private set
    private val thumbnailsState = mutableStateOf<Map<Uri, Bitmap>>(emptyMap())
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
        private set
    internal val galleryPreviewJobs = mutableMapOf<Uri, kotlinx.coroutines.Job>()
    internal val thumbnailJobs = mutableMapOf<Uri, kotlinx.coroutines.Job>()
    internal val galleryPreviewDecodeMutex = Mutex()

    private val viewingPhotosState = mutableStateOf<List<Uri>>(emptyList())
    var viewingPhotos  by viewingPhotosState
        private set
    private val viewingImportRequestsState = mutableStateOf(0)
    var viewingImportRequests  by viewingImportRequestsState
        private set
    internal val viewingImportMutex = Mutex()
    private val viewingImportCompletedState = mutableStateOf(0)
    var viewingImportCompleted  by viewingImportCompletedState
        private set
    private val viewingImportTotalState = mutableStateOf(0)
    var viewingImportTotal  by viewingImportTotalState
        private set

    private val isBatchExportingState = mutableStateOf(false)
    var isBatchExporting  by isBatchExportingState
        private set
    private val busyState = mutableStateOf(false)
    var busy  by busyState
        private set
    private val renderProgressState = mutableStateOf<Float?>(null)
    var renderProgress  by renderProgressState
        private set
    private val renderStageState = mutableStateOf("")
    var renderStage  by renderStageState
        private set

    private val errorMessageState = mutableStateOf<String?>(null)
    var errorMessage by errorMessageState

    private val dirtyState = mutableStateOf(false)
    var dirty
            by dirtyState
        private set

    private val canUndoState = mutableStateOf(false)
    var canUndo: Boolean
            by canUndoState
    private val canRedoState = mutableStateOf(false)
    var canRedo: Boolean
            by canRedoState

    private val latitudeReadoutState = mutableStateOf<Double?>(null)
    var latitudeReadout: Double?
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
    internal var currentIsRaw: Boolean  by currentIsRawState

    private val lensCorrectionActiveState = mutableStateOf(true)
    internal var lensCorrectionActive: Boolean  by lensCorrectionActiveState
    private val matchedLensState = mutableStateOf<com.seldetix.android.engine.LensProfile?>(null)
    internal var matchedLens  by matchedLensState

    /**
     * Initializers and init blocks run in the order they are written, so properties declared below
     * this block, such as dateImprintMetadataState, are still unset while it runs. viewModelScope
     * starts on Dispatchers.Main.immediate, so when this runs on the main thread, loadInitialState
     * runs here until its first suspension. Anything either call reads must be declared above.
     */
    init {
        viewModelScope.launch { loadInitialState(this@EditorViewModel) }
        createEngine()
    }

    private val dateImprintMetadataState = mutableStateOf(DateImprintMetadata())
    var dateImprintMetadata by dateImprintMetadataState

}
