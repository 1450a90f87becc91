package com.seldetix.android.feature.editor

import android.app.Application
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.export.ExportMetadata
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.host.RenderHostLease
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile internal var exportCancelRequested = false
    internal var paramsUri: Uri? = null
    @Volatile internal var photoGeneration = 0L
    internal var photoLoadJob: Job? = null
    internal var previewH = 0
    internal var previewLinear: FloatArray? = null
    internal var previewW = 0
    internal var rawCamXyz: FloatArray? = null
    @Volatile internal var renderGeneration = 0L
    private var smartApplyJob: Job? = null
    internal var smartQueueGeneration = 0L
    private var smartQueueJob: Job? = null
    internal var sourceExif: ExifInterface? = null
    internal var previewInputColorSpace: String? = null
    internal val thumbnailJobs: MutableMap<Uri, Job> = LinkedHashMap()

    internal fun applySmartDevelop() {
        if (busy || isExporting || isBatchExporting || !hasPhoto) return
        val source = sourceBitmap ?: return
        val generation = photoGeneration
        val style = smartStyle
        // Copy the params so edits made while the analysis runs do not change its input.
        val snapshot = params.copy()
        // Copy both stock lists now so the coroutine works on fixed lists even if they change
        // later.
        val stocks = films.toList() to papers.toList()
        busy = true
        smartMessage = "正在分析当前照片…"
        smartApplyJob?.cancel()
        smartApplyJob = viewModelScope.launch {
            try {
                val (filmStocks, paperStocks) = stocks
                val developed = analyzeSmartDevelop(source, snapshot, style, filmStocks, paperStocks)
                // Drop the result if another photo was opened meanwhile
                if (generation == photoGeneration) applyEditorParams(developed)
            } catch (cancelled: CancellationException) {
                // Rethrow cancellation so it is not reported as a failure; the finally block still
                // clears busy and the message.
                throw cancelled
            } catch (error: Exception) {
                fail(error.message ?: error.toString())
            } finally {
                busy = false
                smartMessage = null
            }
        }
    }

    fun importPhotos(uris: List<Uri>, addToSession: Boolean = false) {
        if (uris.isEmpty() || busy || isApplyingEdits || isExporting || isBatchExporting) return
        viewModelScope.launch {
            if (addToSession) addPhotos(uris, openSelected = true) else openPhotos(uris)
        }
    }

    fun openPhotos(uris: List<Uri>) {
        if (isApplyingEdits || uris.isEmpty() || isBatchExporting || isExporting) return
        // Save before replacing the list, because saving uses the current photo and its params.
        saveCurrentSidecar()
        // The list is non-empty after distinct, since empty input returned early, so photos[0]
        // exists.
        photos = uris.distinct()
        batchExportSelection = photos.toSet()
        val kept = photos.toSet()
        retainThumbnailRequests(kept)
        thumbnails = thumbnails.filterKeys { it in kept }
        developedPreviews = developedPreviews.filterKeys { it in kept }
        galleryPreviews = galleryPreviews.filterKeys { it in kept }
        currentIndex = 0
        queueSmartDevelop(photos)
        openPhoto(photos[0])
        persistWorkbench()
    }

    fun addPhotos(uris: List<Uri>, openSelected: Boolean = false) {
        if (isApplyingEdits || uris.isEmpty() || isBatchExporting || isExporting) return
        saveCurrentSidecar()
        val merged = (photos + uris).distinct()
        // Only photos not already in the session are queued for smart develop and added to the
        // export selection.
        val inserted = uris.distinct().filterNot { it in photos }
        val originalUri = currentUri
        photos = merged
        queueSmartDevelop(inserted)
        // Earlier selections are kept for photos still present, and every newly inserted photo
        // starts selected.
        batchExportSelection = (batchExportSelection intersect merged.toSet()) + inserted
        // Falls back to 0 when nothing was open or the open photo is no longer in the list.
        currentIndex = originalUri?.let { merged.indexOf(it).takeIf { index -> index >= 0 } } ?: 0
        when {
            // uris.first() is always in merged, so the index is never -1.
            openSelected -> selectPhoto(merged.indexOf(uris.first()))
            originalUri == null -> openPhoto(merged.first())
        }
        persistWorkbench()
    }

    fun selectPhoto(index: Int) {
        if (isApplyingEdits || index !in photos.indices || isBatchExporting || isExporting) return
        // Skip reopening when this photo is already shown or still loading.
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
        if (busy || isExporting || isBatchExporting || currentIndex !in photos.indices) return
        saveCurrentSidecar()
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
            // The same index now points at the next photo; if the last one was removed, step back.
            // For [a, b, c], removing c at 2 gives 1 (b), and removing a at 0 keeps 0 (b).
            currentIndex = currentIndex.coerceAtMost(remaining.lastIndex)
            openPhoto(remaining[currentIndex])
        } else {
            currentUri = null
            currentIndex = 0
            clearPhotoState()
            busy = false
            viewModelScope.launch { clearSessionWork(false) }
        }
        persistWorkbench()
    }

    fun removePhotoFromSession(uri: Uri) {
        if (busy || isExporting || isBatchExporting) return
        val index = photos.indexOf(uri).takeIf { it >= 0 } ?: return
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
        // Keep the index on the same photo. For [a, b, c] with c open at 2, removing a gives 1,
        // which is still c.
        if (index < currentIndex) currentIndex -= 1
        persistWorkbench()
        toast("已从当前展厅移除；原始照片未删除")
    }

    private fun saveCurrentSidecar() {
        // Close any open curve, colour, mixer and wheel edits first so they are part of what is
        // saved.
        finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
        // Save only when the params were loaded for this photo, so one photo's params are never
        // written to another photo's sidecar.
        currentUri?.takeIf { paramsUri == it }?.let { EditStore.save(app, it, params) }
    }

    fun loadThumbnail(uri: Uri) {
        if (uri !in photos || uri in thumbnails || thumbnailJobs[uri]?.isActive == true) return
        val request = viewModelScope.launch {
            val thumbnail = decodeThumbnail(app, uri, 128)
            // Check again, since the photo may have been removed while its thumbnail was decoding.
            if (thumbnail != null && uri in photos) thumbnails = thumbnails + (uri to thumbnail)
        }
        thumbnailJobs[uri] = request
    }

    fun setBatchExportPhotoSelected(uri: Uri, selected: Boolean) {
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
        val targets = selectedBatchExportPhotos
        if (targets.isEmpty()) return
        val options = captureExportOptions()
        val style = smartStyle
        val auto = smartAutoEnabled
        val interrupted = pendingPreviewWork()
        // The lease is taken before any state changes, so a failure here leaves the editor
        // untouched.
        val lease = try {
            RenderHostLease.begin(app)
        } catch (error: Exception) {
            fail("无法启动导出服务: ${error.message}")
            return
        }
        isBatchExporting = true
        exportCancelRequested = false
        exportCommitCompleted = false
        renderProgress = 0f
        renderStage = "准备批量导出"
        saveCurrentSidecar()
        val originalUri = currentUri
        // Freeze the live params now so edits made during the export do not affect it.
        val currentParams = EditSnapshot.capture(params).toParams()
        // The open photo uses its live edits; the others use their saved sidecars
        val snapshots = targets.associateWith { uri ->
            val saved = if (uri == originalUri) currentParams else EditStore.load(app, uri)
            saved?.let { EditSnapshot.capture(it) }
        }
        val job = viewModelScope.launch {
            var exported = 0
            var failed = 0
            try {
                for ((index, uri) in targets.withIndex()) {
                    // Stopping is checked only between photos; the photo being rendered is
                    // finished first.
                    if (exportCancelRequested) break
                    renderStage = "导出 ${index + 1} / ${targets.size}"
                    try {
                        val buffer = decodeTonalBuffer(app, uri, 1365)
                        val developed = client.renderDeveloped(
                            buffer.lin, buffer.w, buffer.h,
                            snapshots[uri]?.toParams() ?: currentParams, style, auto
                        )
                        if (developed != null) {
                            saveBitmap(
                                developed, "", options,
                                ExportMetadata.from(buffer.exif, options.keepCapture, options.keepLocation)
                            )
                            exported++
                        } else {
                            failed++
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // One failed photo is counted and the loop goes on to the next.
                        failed++
                    }
                    // Progress counts failed photos too; after photo 3 of 4 it is 0.75.
                    renderProgress = (index + 1).toFloat() / targets.size
                }
                if (exportCancelRequested) {
                    toast(if (exported == 0) "已停止导出，当前照片未写出" else "已停止导出，已保存 $exported 张")
                } else {
                    toast(if (failed == 0) "已保存 $exported 张照片" else "已保存 $exported 张，$failed 张失败")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                fail("批量导出失败: ${error.message}")
            } finally {
                isBatchExporting = false
                exportCancelRequested = false
                renderProgress = null
                renderStage = null
            }
        }
        // The lease is closed whether the export succeeds, fails or is cancelled.
        job.invokeOnCompletion { lease.close() }
    }

    private fun runExportAction(
        label: String,
        maxLongEdge: Int,
        outputColorSpace: String,
        action: suspend EngineClient.(EditorParams, Long, Long, ExportOptions) -> Unit
    ) {
        val client = engine ?: return
        if (!hasPhoto || busy || isExporting || isBatchExporting) return
        val uri = currentUri
        // Everything the export needs is captured before launch, so switching photos mid-export
        // does not change its input.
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
        exportCommitCompleted = false
        renderProgress = 0f
        renderStage = "准备$label"
        viewModelScope.launch {
            try {
                // This check is inside the try so that a missing preview goes through fail and the
                // finally block still clears isExporting.
                if (authoritative == null || authoritativeW <= 0 || authoritativeH <= 0) error("照片尚未打开")
                client.loadExportSource(
                    uri, authoritative, authoritativeW, authoritativeH, authoritativeInputColorSpace,
                    maxLongEdge, outputColorSpace
                )
                client.action(frozen, photo, renderGeneration, options)
                // Set only after the action returns without throwing.
                exportCommitCompleted = true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                fail("导出失败: ${e.message}")
            } finally {
                isExporting = false
                exportCancelRequested = false
                renderProgress = null
                renderStage = null
            }
        }
    }

    /**
     * DI output is always sRGB at 16 bits, whatever export format is chosen.
     */
    fun exportDi() = runExportAction("DI TIFF", exportRes, "sRGB") { editParams, photo, render, options ->
        val developed = renderFullSized(editParams, photo, render, outputBitDepth = 16)
        toast("已保存 ${saveBitmap(developed, "DI", options)}")
    }

    /** Proof render at the export geometry, capped at 3400 px on the long edge. */
    fun softProof() = (if (exportFormat == "TIFF") exportColorSpace else "sRGB").let { proofSpace ->
        runExportAction("软打样", if (exportRes > 0) exportRes.coerceAtMost(3400) else 3400, proofSpace) {
            editParams, photo, render, options ->
            val proof = renderFullSized(editParams, photo, render,
                outputColorSpace = proofSpace, outputBitDepth = 8, dither = true)
            toast("已保存 ${saveBitmap(proof, "proof", options)}")
        }
    }

    /** High-resolution preview render at 3400 px on the long edge. */
    fun previewTier() = (if (exportFormat == "TIFF") exportColorSpace else "sRGB").let { tierSpace ->
        runExportAction("高清预览", 3400, tierSpace) {
            editParams, photo, render, options ->
            val preview = renderFullSized(editParams, photo, render,
                outputColorSpace = tierSpace, outputBitDepth = 8, dither = false)
            toast("已保存 ${saveBitmap(preview, "preview", options)}")
        }
    }

    fun openTestImage() {
        if (isExporting || isBatchExporting) return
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
        val w = 512
        val h = 512
        // Linear gradient: red along x, green along y, constant blue
        val linear = FloatArray(w * h * 3)
        for (y in 0 until h) for (x in 0 until w) {
            val o = (y * w + x) * 3
            // Dividing by w - 1 makes the last column exactly 1.0; x = 0 gives 0 and x = 511 gives
            // 1.
            linear[o] = x / (w - 1f); linear[o + 1] = y / (h - 1f); linear[o + 2] = 0.5f
        }
        openFrame(linear, w, h)
    }

    fun release() {
        viewModelScope.launch {
            try {
                // Wait for sourceInvariantJob before releasing buffers that it may still use.
                sourceInvariantJob?.join()
                obsoletePreviewBuckets = emptyMap()
                closeBuffer?.invoke()
            } finally {
                // In finally, so the host is closed even if the join or closing the buffer throws.
                closeHost?.invoke()
            }
        }
    }

    private fun captureExportOptions() = ExportOptions(
        exportFormat, exportRes, exportColorSpace, jpegQuality,
        exportKeepCapture, exportKeepLocation, lensCorrectionActive
    )

    private companion object
}
