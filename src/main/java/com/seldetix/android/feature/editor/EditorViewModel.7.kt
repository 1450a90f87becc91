package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.R
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.data.image.OriginalPreview
import com.seldetix.android.data.metadata.DateImprintMetadata
import com.seldetix.android.engine.ColorPipeline
import com.seldetix.android.engine.LensProfile
import com.seldetix.android.engine.RawDecoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private var wbJob: Job? = null
    private var cameraWbJob: Job? = null
    private var frameRenderJob: Job? = null
    private var stockPreviewJob: Job? = null
    private var developedPreviewJob: Job? = null
    private var renderJob: Job? = null
    private var smartApplyJob: Job? = null
    private var engineCreateJob: Job? = null
    private val thumbnailJobs: MutableMap<Uri, Job> = HashMap()
    /**
     * Volatile because the decode cancel check can read it off the main thread.
     */
    @Volatile private var cleared = false

    private var wheelStart: ColorWheels? = null
    private var wheelStartUnreadable: String? = null
    private var mixerStart: ChannelMixer? = null
    private var mixerStartUnreadable: String? = null
    private var colorStart: ColorAdjustments? = null
    private var colorStartUnreadable: String? = null
    private var curveStart: ToneCurves? = null
    private var photoLoadJob: Job? = null
    @Volatile private var photoGeneration = 0L
    @Volatile private var renderGeneration = 0L
    private var gradeGeneration = 0L
    @Volatile private var exportCancelRequested = false

    private var pendingPreview: PendingPreview? = null
    private var pendingFrame: PendingFrame? = null

    private var paramsUri: Uri? = null

    private var rawCamXyz: FloatArray? = null
    private var sourceExif: ExifInterface? = null

    private var previewLinear: FloatArray? = null

    private var matchedLensProfile: LensProfile? = null

    private var latitudeDelta: JSONObject? = null
    private var previewW = 0
    private var previewH = 0

    private var cropEditStart: FloatArray? = null

    internal fun exportTableProject(
        request: TableExportRequest,
        onFinished: (Result<String>) -> Unit
    ): Boolean {
        val engine = engine ?: return false
        // Returns false with no side effects when there is no engine or another long operation is
        // running.
        if (busy || isExporting || isBatchExporting || isApplyingEdits) {
            return false
        }
        prepareVersionBoundary()
        val preview = pendingPreviewWork()
        val uri = currentUri
        // The URI, committed params and lens flag are captured before the launch, so edits made
        // while the export runs do not reach it.
        val params = EditSnapshot.capture(committedParams()).toParams()
        val lensCorrection = lensCorrectionActive
        isExporting = true
        // Reset for each export so a cancel left over from an earlier run does not abort this one.
        exportCancelRequested = false
        exportCommitCompleted = false
        renderProgress = 0f
        renderStage = app.getString(R.string.table_output_preparing)
        viewModelScope.launch {
            runTableExport(request, lensCorrection, engine, uri, params, onFinished, preview)
        }
        return true
    }

    fun createEngine() {
        if (engine != null) return
        // Repeated calls during creation return early, so only one engine is ever started.
        if (engineCreateJob?.isActive == true) return
        busy = true
        engineCreateJob = viewModelScope.launch {
            initializeEngine()
        }
    }

    /**
     * Restores any uncommitted color edits, cancels all in-flight photo work and
     * returns the new photo generation.
     */
    private fun invalidatePhotoWork(): Long {
        // The start fields hold values saved before an uncommitted color edit. Putting them back
        // discards the half-made edit instead of keeping it, and each field is then nulled so a
        // later call cannot restore it again.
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
        }
        curveStart = null
        smartApplyJob?.cancel()
        // Every generation moves forward together, so results from any earlier photo, render or
        // grade pass compare unequal.
        photoGeneration += 1
        renderGeneration += 1
        gradeGeneration += 1
        photoLoadJob?.cancel()
        pendingPreview = null
        frameRenderJob?.cancel()
        renderJob?.cancel()
        wbJob?.cancel()
        cameraWbJob?.cancel()
        stockPreviewJob?.cancel()
        developedPreviewJob?.cancel()
        pendingFrame = null
        engine?.cancel()
        return photoGeneration
    }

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
        cropping = false
        cropEditStart = null
        hasPhoto = false
        canUndo = false
        canRedo = false
        dirty = false
        errorMessage = null
    }

    /** Cancels and drops thumbnail jobs whose URI is no longer in [uris]. */
    private fun retainThumbnailRequests(uris: Set<Uri>) {
        // Copy the stale keys into a list first, because removing entries while iterating the
        // map's key set would throw ConcurrentModificationException.
        val stale = thumbnailJobs.keys.filter { it !in uris }
        for (uri in stale) {
            thumbnailJobs.remove(uri)?.cancel()
        }
    }

    fun openPhoto(uri: Uri) {
        if (isApplyingEdits || isExporting || isBatchExporting) return
        // Cancel work and bump the generations before touching any state. A load or render still
        // running for the previous photo then sees a stale generation and drops its result instead
        // of writing into the fresh state set below.
        val generation = invalidatePhotoWork()
        currentUri = uri
        smartMessage = ""
        clearPhotoState()
        params = EditorParams()
        busy = true
        // Read now, so a change made while the photo loads does not affect this load.
        val style = smartStyle
        val autoSmart = smartAutoEnabled
        photoLoadJob = viewModelScope.launch {
            loadPhoto(generation, autoSmart, uri, style)
        }
    }

    private fun decodeSmartPreview(uri: Uri): Bitmap? {
        if (RawDecoder.isRaw(app, uri, queryDisplayName(uri))) {
            // The embedded raw preview is tried first. The lambda lets it stop once the view model
            // is cleared or the thread is interrupted.
            OriginalPreview.raw(app, uri, { cleared || Thread.currentThread().isInterrupted }, 320)?.let {
                return it
            }
            // Falls back to a full decode at the same 320 limit, converting linear ProPhoto data
            // to sRGB ARGB pixels.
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

}
