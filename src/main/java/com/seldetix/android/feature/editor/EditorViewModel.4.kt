package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.ColorPipeline
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Histogram
import com.seldetix.android.engine.SpkResult
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /** Gallery mini-preview loaders that are still running, keyed by photo. */
    private val galleryPreviewJobs = mutableMapOf<Uri, Job>()

    /** Publication of the developed preview for the current photo. */
    private var developedPreviewJob: Job? = null

    /** Generation of the loaded photo; stale work compares against it. */
    @Volatile private var photoGeneration = 0L

    /** Generation of the rendered preview; stale work compares against it. */
    @Volatile private var renderGeneration = 0L

    /** Wheel-drag span: edits inside it record nothing. */
    private var wheelStart: ColorWheels? = null

    /** Unreadable watchpoint fields captured at wheel-drag begin. */
    private var wheelStartUnreadable: String? = null

    /** Mixer-drag span: edits inside it record nothing. */
    private var mixerStart: ChannelMixer? = null

    /** Unreadable mixer fields captured at mixer-drag begin. */
    private var mixerStartUnreadable: String? = null

    /** Color block settled as a unit at finish. */
    private var colorStart: ColorAdjustments? = null

    /** Unreadable color fields captured at color-block begin. */
    private var colorStartUnreadable: String? = null

    /** Key of the last recorded history entry; cleared so the next edit starts a new one. */
    private var lastHistoryKey: String? = null

    /** Increments on every scheduled grade. */
    private var gradeRequest = 0L

    private var wbJob: Job? = null

    /** Maps the edit parameters onto the engine's grade description. */
    private fun grade(p: EditorParams): Grade = Grade(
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
     * The histogram is dropped; only the bitmap is returned.
     */
    private fun convertToBitmap(
        result: SpkResult,
        editParams: EditorParams = params,
        colorSpace: String = "sRGB",
    ): Bitmap =
        ColorPipeline.applyGradeToBitmap(result.rgba16, result.width, result.height, grade(editParams), colorSpace).first

    private fun convertPreview(
        result: SpkResult,
        editParams: EditorParams,
        colorSpace: String,
        checkCancelled: () -> Unit = {},
    ): Pair<Bitmap, Histogram> =
        ColorPipeline.applyGradeToBitmap(
            result.rgba16, result.width, result.height, grade(editParams), colorSpace, checkCancelled,
        )

    /** Grades [result] into a preview off the main thread and publishes it while the photo and
     *  render generations still match; a bitmap that was not published is recycled. */
    private suspend fun updateResult(
        result: SpkResult,
        colorSpace: String = "sRGB",
        photo: Long = photoGeneration,
        revision: Long = renderGeneration,
        editParams: EditorParams = params.copy(),
        requestId: Long? = null,
    ) {
        val preview = PendingPreview(result, colorSpace, photo, revision, requestId)
        // Checks the generations and claims pending together on the main thread, so a photo or
        // render switch made there cannot land between the check and the claim.
        val grading = withContext(Dispatchers.Main.immediate) {
            if (photoGeneration != photo || renderGeneration != revision) return@withContext null
            pending = preview
            editParams to gradeRequest
        } ?: return
        var converted: Bitmap? = null
        var published = false
        try {
            val (bitmap, histogram) = withContext(Dispatchers.Default) {
                // ensureActive as the cancel check lets a cancelled grade stop partway. converted
                // is kept so the finally block can recycle it.
                convertPreview(result, grading.first, colorSpace) { ensureActive() }
                    .also { converted = it.first }
            }
            // Checked again after grading, because the photo or render may have changed while the
            // background work ran.
            withContext(Dispatchers.Main.immediate) {
                if (photoGeneration != photo || renderGeneration != revision) return@withContext
                publishPreview(preview, bitmap, histogram)
                published = true
            }
        } catch (e: Throwable) {
            // NonCancellable lets this cleanup run even when the failure is a cancellation. Only
            // this call's own preview is cleared, so a newer pending one is left alone.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                if (pending === preview) pending = null
            }
            throw e
        } finally {
            // A published bitmap belongs to publishPreview. Any other converted bitmap, whether
            // stale, failed or cancelled, is recycled here.
            if (!published) converted?.recycle()
        }
    }

    /** Keeps [bitmap] as the developed preview of the current photo unless another photo is loaded first. */
    private fun rememberDevelopedPreview(bitmap: Bitmap) {
        val uri = currentUri ?: return
        val generation = photoGeneration
        // Only the latest developed preview may publish.
        developedPreviewJob?.cancel()
        developedPreviewJob = viewModelScope.launch {
            // Accept only the currently named photo's matching generation; stale work cannot publish after a switch.
            if (photoGeneration == generation && currentUri == uri) {
                developedPreviews = developedPreviews + (uri to bitmap)
            }
        }
    }

    fun loadViewingPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewingImportRequests += 1
        viewModelScope.launch { loadViewingPhotosWork(uris) }
    }

    fun removeViewingPhoto(key: String) {
        val uri = Uri.parse(key)
        discardGalleryPreview(uri)
        viewingPhotos = viewingPhotos.filterNot { it.first == key }
    }

    /** Forget the mini-preview and its error for a photo. The active loader is
        cancelled first so a late completion cannot repopulate them. */
    private fun discardGalleryPreview(uri: Uri) {
        galleryPreviewJobs.remove(uri)?.cancel()
        galleryPreviews = galleryPreviews - uri
        galleryPreviewErrors = galleryPreviewErrors - uri
    }

    /** Render a gallery mini-preview once for a photo of the gallery or the viewing set;
        does nothing while one exists or is loading. */
    fun loadGalleryPreview(uri: Uri) {
        // A finished job without a preview does not block this, so a failed load can be retried.
        if (galleryPreviews.containsKey(uri) || galleryPreviewJobs[uri]?.isActive == true) {
            return
        }
        // The viewing set is keyed by the photo's string form.
        if (uri !in photos && viewingPhotos.none { it.first == uri.toString() }) return
        galleryPreviewErrors = galleryPreviewErrors - uri
        val request = viewModelScope.launch {
            requestGalleryPreview(uri)
        }
        galleryPreviewJobs[uri] = request
    }

    /** Loads mini-previews for up to four of the given photos one after another, skipping
        the current photo and photos that already have a developed preview. */
    suspend fun loadGalleryWallDetails(uris: List<Uri>) {
        // distinct runs before take, so duplicates do not use up the four slots. Skipped photos
        // still count among the four.
        uris.distinct().take(4).forEach { uri ->
            if (!coroutineContext.isActive) return
            if (uri == currentUri || developedPreviews.containsKey(uri)) return@forEach
            // Wait for this preview before starting the next one.
            loadGalleryPreview(uri)
            // Joining serializes the loads. If no job was started because a preview already
            // exists, the join returns at once or waits for the load already running.
            galleryPreviewJobs[uri]?.join()
        }
    }

    // ── Grading ──

    fun scheduleGrade(commit: Boolean = true) {
        if (isApplyingEdits || !hasPhoto || isExporting || isBatchExporting) return
        if (commit) recordHistory()
        dirty = true
        // Save the committed edits of the current photo.
        if (commit) currentUri?.let { EditStore.save(app, it, committedParams()) }
        // Always bumps the counter. If the loop is already running, it sees the change at its end
        // and renders again, so bursts of edits merge into one loop.
        gradeRequest += 1L
        val active = wbJob
        if (active?.isActive == true) return
        wbJob = viewModelScope.launch {
            while (true) {
                // While playing, the active render time is used; otherwise takeIf gives null and
                // the playhead is used.
                val renderTime = activeRenderTime.takeIf { isPlaying.value } ?: playheadMs.value.toLong()
                val effective = params.copy(renderTime = renderTime)
                val requestId = gradeRequest
                val animating = effective.isAnimating()
                val generation = photoGeneration

                // Let animated edits settle briefly before rendering.
                if (animating) {
                    delay(100L)
                }
                val gen = renderGeneration
                // Without a prepared source the loop stops and nothing is rendered.
                updateResult(preparedSource ?: return@launch, previewColorSpace.value, generation, gen, effective, requestId)

                // Loops while a newer request came in during the render, or while an animated edit
                // plays over a non-empty composition. Otherwise the loop ends.
                val stillProducing = gradeRequest != requestId ||
                    (animating && isPlaying.value && composition.isNotEmpty())
                if (!stillProducing) break
                delay(if (isPlaying.value) 50L else 125L)
            }
        }
    }

    // ── History: one entry per finished edit ──

    /** Starts a wheel drag; its edits become one history entry. */
    fun beginWheelEdit() {
        // A second begin during a drag is ignored, so the start snapshot is not overwritten.
        if (!hasPhoto || busy || isExporting || isBatchExporting || wheelStart != null) return
        wheelStart = params.colorWheels
        wheelStartUnreadable = params.unreadableColorWheels
        lastHistoryKey = null // the drag becomes one entry, whatever happened before
    }

    /** Applies wheel state live without recording history; the finish call commits. */
    fun changeWheels(wheels: ColorWheels) {
        if (!hasPhoto || busy || isExporting || isBatchExporting) return
        // A live edit replaces whatever unreadable fields were held.
        params.colorWheels = wheels; params.unreadableColorWheels = null; scheduleGrade(commit = false)
    }

    /** Ends a wheel drag; cancelling restores the state from its start. */
    fun finishWheelEdit(cancel: Boolean = false) {
        val start = wheelStart ?: return
        // Cleared before scheduling so a new begin is accepted at once.
        wheelStart = null
        if (cancel) {
            params.colorWheels = start
            params.unreadableColorWheels = wheelStartUnreadable
        }
        // Commits only when not cancelled and the value differs from the drag start, so a drag
        // that changed nothing records no entry.
        scheduleGrade(commit = !cancel &&
            (params.colorWheels != start || params.unreadableColorWheels != wheelStartUnreadable))
        // Cleared only after the comparison above, which still needs it.
        wheelStartUnreadable = null
    }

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
        if (colorStart != null) return
        colorStart = params.colorAdjustments
        colorStartUnreadable = params.unreadableColorAdjustments
        lastHistoryKey = null
    }
    fun changeColors(colors: ColorAdjustments) {
        if (busy || isExporting || isBatchExporting) return
        params.colorAdjustments = colors; params.unreadableColorAdjustments = null; scheduleGrade(commit = false)
    }
}
