package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.image.OriginalPreview
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.CameraWhiteBalance
import com.seldetix.android.engine.ColorPipeline
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.LensProfile
import com.seldetix.android.engine.LensProfileStore
import com.seldetix.android.engine.NativeRawImage
import com.seldetix.android.engine.RawDecodeCancellation
import com.seldetix.android.engine.RawDecodeResult
import com.seldetix.android.engine.RawDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private var renderJob: Job? = null
    private var colorStart: ColorAdjustments? = null
    private var colorStartUnreadable: String? = null
    private var curveStart: ToneCurves? = null
    private var curveStartUnreadable: String? = null
    @JvmField
    var renderRequest: Long = 0L
    @JvmField
    @Volatile
    var photoGeneration: Long = 0L
    private var cameraWbJob: Job? = null
    @JvmField
    var rawCamXyz: FloatArray? = null
    @JvmField
    var sourceExif: ExifInterface? = null
    @JvmField
    @Volatile
    var cleared: Boolean = false
    @JvmField
    @Volatile
    var exportCancelRequested: Boolean = false
    @JvmField
    var lastHistoryKey: String? = null
    @JvmField
    var matchedLensProfile: LensProfile? = null

    fun finishColorEdit(cancel: Boolean = false) {
        // A null start means no color edit is in progress, so repeated finish calls do nothing.
        val started = colorStart ?: return
        colorStart = null
        if (cancel) {
            params.colorAdjustments = started
            params.unreadableColorAdjustments = colorStartUnreadable
        }
        // A cancelled edit never counts as a change, even when values differed.
        val changed = !cancel && (params.colorAdjustments != started || params.unreadableColorAdjustments != colorStartUnreadable)
        scheduleGrade(changed)
        colorStartUnreadable = null
    }

    fun beginCurveEdit() {
        // A second begin during an open edit keeps the first starting values, so cancel restores
        // the state from before the whole gesture.
        if (curveStart != null) return
        curveStart = params.toneCurves
        curveStartUnreadable = params.unreadableToneCurves
        lastHistoryKey = null
    }

    fun changeCurves(curves: ToneCurves) {
        // Curve changes are dropped while an export runs.
        if (isExporting || isBatchExporting) return
        params.toneCurves = curves
        // Explicit curves replace any curve data that could not be read.
        params.unreadableToneCurves = null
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
        if (!currentIsRaw || !hasPhoto) return
        recordHistory()
        val uri = currentUri
        // Committed params are saved before the re-decode, so the new balance persists even if the
        // job is later cancelled.
        if (uri != null) EditStore.save(app, uri, committedParams())

        val uri2 = currentUri ?: return
        val generation = photoGeneration
        // A snapshot keeps later edits from changing the balance the decode uses.
        val params = EditSnapshot.capture(this.params).toParams()
        // Only the latest balance request is decoded; an earlier one still running is cancelled.
        cameraWbJob?.cancel()
        // The raw is decoded again with the new white balance, then the preview is re-rendered.
        setCameraWbJob(viewModelScope.launch {
            withContext(Dispatchers.Default) { decodeRawAndOpen(uri2, generation, params) }
            // No render if the user moved to another photo while decoding.
            if (generation == photoGeneration && currentUri == uri2) scheduleRender(true)
        })
    }

    fun resetCameraWb() {
        params.cameraWbCustom = false
        scheduleCameraWb()
    }

    fun toggleLensCorrection() {
        if (matchedLensProfile == null) {
            fail("未找到这支镜头的校正配置，已保留原始画面")
            return
        }
        // The flag flips even for non-raw photos; only raw photos are decoded again.
        setLensCorrectionActive(!lensCorrectionActive)
        val uri = currentUri ?: return
        if (!currentIsRaw || !hasPhoto) return
        val generation = photoGeneration
        val params = EditSnapshot.capture(this.params).toParams()
        cameraWbJob?.cancel()
        setCameraWbJob(viewModelScope.launch {
            withContext(Dispatchers.Default) { decodeRawAndOpen(uri, generation, params) }
            if (generation == photoGeneration && currentUri == uri) scheduleRender(true)
        })
    }

    private suspend fun decodeRaw(
        uri: Uri,
        editParams: EditorParams = params,
        halfSize: Boolean = true,
        photo: Long = photoGeneration,
    ): RawDecodeResult {
        // The camera matrix cached for the open photo spares a metadata read.
        val cachedMatrix = if (uri == currentUri && photo == photoGeneration) rawCamXyz else null
        val lensActive = lensCorrectionActive
        val context = currentCoroutineContext()
        // The check runs on the decoder's thread, so it reads the context captured here rather
        // than calling into the coroutine, and it also stops on a cleared ViewModel or a newer
        // photo.
        val cancellation = RawDecodeCancellation { cleared || photo != photoGeneration || !context.isActive }
        val knownMatrix = cachedMatrix
            ?: if (editParams.cameraWbCustom) RawDecoder.readCameraMatrix(app, uri, cancellation) else null
        val firstDecode = if (knownMatrix == null) RawDecoder.decode(app, uri, halfSize, cancellation = cancellation) else null
        // firstDecode is non-null whenever knownMatrix is null, so the assertion cannot fail here.
        val matrix = knownMatrix ?: firstDecode!!.camXyz
        val multipliers = if (editParams.cameraWbCustom) {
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
        LensProfileStore.load(app)
        val profile = LensProfileStore.match(decoded.make, decoded.lens, decoded.focal)
        // The cached matrix and lens profile are written on the main thread, and only while the
        // same photo is still open, so a stale decode cannot overwrite them.
        withContext(Dispatchers.Main.immediate) {
            if (uri == currentUri && photo == photoGeneration) {
                rawCamXyz = decoded.camXyz
                matchedLensProfile = profile
            }
        }
        // lensActive was read before decoding, so a toggle during the decode takes effect on the
        // next decode, not this one.
        if (lensActive && profile != null) {
            RawDecoder.applyLensCorrection(decoded.linearProPhoto, decoded.width, decoded.height, profile)
        }
        return decoded
    }

    private fun openExportSource(engine: EngineClient, uri: Uri, params: EditorParams, size: Int, colorSpace: String, options: ExportOptions) {
        sourceExif = readExif(uri, options.keepLocation)
        engine.closeSession()
        if (RawDecoder.isRaw(app, uri, queryDisplayName(uri))) {
            val cancellation = RawDecodeCancellation { cleared || exportCancelRequested }
            // Only the URI is compared here, not photoGeneration, so a matrix cached for the open
            // photo is reused for its export.
            val cachedMatrix = if (uri == currentUri) rawCamXyz else null
            val matrix = cachedMatrix ?: if (params.cameraWbCustom) RawDecoder.readCameraMatrix(app, uri, cancellation) else null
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
                    val multipliers = exportMultipliers(params, raw.camXyz)
                    if (multipliers != null) {
                        // The first image is closed before the second decode starts, so two full
                        // decodes are not held at once.
                        raw.close()
                        raw = RawDecoder.decodeForExport(app, uri, size, multipliers, cancellation)
                    }
                }
                LensProfileStore.load(app)
                val profile = LensProfileStore.match(raw.make, raw.lens, raw.focal)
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
                // Lens correction runs at decode size, before the image is scaled to the export
                // size.
                raw.resize(size)
                // Last cancellation point before the engine takes the input.
                checkExportCancellation()
                val inputStart = SystemClock.elapsedRealtime()
                try {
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
                // The raw image is closed whether or not the engine accepted it.
                raw.close()
            }
        } else {
            val decodeStart = SystemClock.elapsedRealtime()
            val bitmap = try {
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
                bitmap.recycle()
            }
        }
        Log.i("SpkExport", "input opened; ART limit=${Runtime.getRuntime().maxMemory()}; ${engine.memoryReport()}")
    }

    /**
     * Returns null when the balance is not custom, no matrix is known, or multipliersFor reports
     * failure; callers then decode without an override.
     */
    private fun exportMultipliers(params: EditorParams, matrix: FloatArray?): FloatArray? {
        if (!params.cameraWbCustom || matrix == null) return null
        val multipliers = FloatArray(4)
        return if (CameraWhiteBalance.multipliersFor(matrix, params.cameraWbKelvin, params.cameraWbTint, multipliers)) multipliers else null
    }

    /**
     * The default copies params so the background decode does not see later edits.
     */
    private suspend fun decodeRawAndOpen(uri: Uri, photo: Long = photoGeneration, editParams: EditorParams = params.copy()) {
        val decoded = decodeRaw(uri, editParams, photo = photo)
        // A decode for a photo that is no longer open is discarded before any display work.
        if (photo != photoGeneration || currentUri != uri) return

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
        withContext(Dispatchers.Main.immediate) {
            if (photo == photoGeneration && currentUri == uri) applyRawSource(displayBitmap, decoded)
        }
    }

    fun scheduleRender() {
        scheduleRender(false)
    }

    private fun scheduleRender(immediate: Boolean) {
        // Renders are suppressed while edits are applied or an export runs; history is not
        // recorded either.
        if (isApplyingEdits || isExporting || isBatchExporting) {
            return
        }
        // History is recorded before the engine check, so edits are kept even with no engine or
        // photo.
        recordHistory()
        val engineClient = engine
        if (engineClient == null || !hasPhoto) {
            return
        }
        setDirty(true)
        // Incremented on every accepted request, including ones that start no new job.
        renderRequest++
        if (immediate) {
            // An immediate request stops both the coroutine and the engine's current work.
            renderJob?.cancel()
            engineClient.cancel()
        } else {
            // A normal request while a render runs starts no new job.
            if (renderJob?.isActive == true) {
                return
            }
        }
        setRenderJob(viewModelScope.launch {
            publishResult(runRender(engineClient))
        })
    }
}
