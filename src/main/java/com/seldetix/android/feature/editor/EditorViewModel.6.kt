package com.seldetix.android.feature.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.R
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.ExportRecipe
import com.seldetix.android.core.model.HalationModel
import com.seldetix.android.data.local.RecipeStore
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.engine.host.RenderHostLease
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private var renderJob: Job? = null
    private var frameRenderJob: Job? = null
    internal var wbJob: Job? = null
    private var engineCreateJob: Job? = null
    internal var stockPreviewJob: Job? = null

    internal var previewLinear: FloatArray? = null
    internal var previewW = 0
    internal var previewH = 0
    internal var previewInputColorSpace = "sRGB"
    internal var pendingFrame: PendingFrame? = null
    internal var pendingPreview: PendingPreview? = null
    internal var renderRequest = 0L
    internal var publishedRenderRequest = 0L

    private var latitudeDelta: JSONObject? = null

    @Volatile
    internal var photoGeneration = 0L
    // Bumped for each new preview revision; work started for an older one is dropped.
    @Volatile
    internal var renderGeneration = 0L

    @Volatile
    internal var exportCancelRequested = false

    @Volatile
    internal var cleared = false

    @Volatile
    internal var tableNativeRendering = false

    fun selectFilm(stockId: String) {
        if (busy || isExporting || isBatchExporting) return
        val film = films.firstOrNull { it.id == stockId } ?: return
        // Paper fallback order is the film's target print, then the current paper if this film can
        // print it, then the first printable paper. If none fits, the selection is ignored.
        val paperId = selectFilmCompatiblePaper(stockId, film.targetPrint)
            ?: selectFilmCompatiblePaper(stockId, params.paperId)
            ?: papers.firstOrNull { StockCatalog.canPrint(stockId, it.id) }?.id
            ?: return
        // cinestill_800t always switches to the back-reflection halation model. Other stocks keep
        // the current version.
        val halationVersion =
            if (stockId == "cinestill_800t") HalationModel.BACK_REFLECTION.version
            else params.halationModelVersion
        // Nothing changes, so skip the render.
        if (stockId == params.filmId && paperId == params.paperId &&
            halationVersion == params.halationModelVersion
        ) return
        params.filmId = stockId
        params.paperId = paperId
        params.halationModelVersion = halationVersion
        scheduleRender(immediate = true)
    }

    private fun selectFilmCompatiblePaper(filmId: String, paperId: String?): String? {
        // Returns null when paperId is null, is not in papers, or cannot be printed from filmId.
        return papers.firstOrNull { it.id == paperId && StockCatalog.canPrint(filmId, it.id) }?.id
    }

    fun selectPaper(stockId: String) {
        if (busy || isExporting || isBatchExporting || stockId == params.paperId ||
            papers.isEmpty() || papers.none { it.id == stockId } ||
            !StockCatalog.canPrint(params.filmId, stockId)
        ) return
        // The paper choice is stored before the engine and photo checks. Without an engine or a
        // photo the choice is kept, but nothing renders.
        params.paperId = stockId
        val capturedEngine = engine ?: return
        if (!hasPhoto) return
        dirty = true
        scheduleRender()
        // The generations are read after scheduleRender(), so the check in the job compares
        // against the revision that is current once this call returns.
        val photoGeneration = photoGeneration
        val renderGeneration = renderGeneration
        val snapshot = EditSnapshot.capture(params).toParams()
        // Only the newest paper choice may publish a stock preview. Earlier requests are cancelled
        // here.
        stockPreviewJob?.cancel()
        stockPreviewJob = viewModelScope.launch {
            val result = capturedEngine.renderPreview(snapshot, engine = "simd")
            // Drop the result if the photo, the edits or the paper changed meanwhile.
            if (!cleared && this@EditorViewModel.photoGeneration == photoGeneration &&
                this@EditorViewModel.renderGeneration == renderGeneration &&
                this@EditorViewModel.params.paperId == stockId &&
                result.renderedProbe == StockProbe.paperRequest(snapshot) &&
                result.outputW == previewW && result.outputH == previewH
            ) {
                capturedEngine.setPreview(result.bitmap)
            }
        }
    }

    fun solve() {
        runNativeAnalysis("metering", {
            it.solve("both")
        }) { p ->
            val solved = p.optJSONObject("solved_params")
            val ev = solved?.optDouble("exposure_compensation_ev", 0.0) ?: 0.0
            val mf = solved?.optDouble("m_filter_neutral", 0.0) ?: 0.0
            val yf = solved?.optDouble("y_filter_neutral", 0.0) ?: 0.0
            // Manual M/Y shifts are reset to zero whenever a solve completes. Missing solved
            // values show as 0 in the readout.
            params.mFilterShift = 0f
            params.yFilterShift = 0f
            append("配光: 测光 EV %+.2f · 中性滤色 M %.0f / Y %.0f".format(ev, mf, yf))
            scheduleRender()
        }
    }

    fun measureLatitude() {
        if (!nativeAnalysisAllowed()) return
        // Clear the previous result so applyLatitude() cannot apply a stale delta while the new
        // run is pending.
        latitudeDelta = null
        latitudeCanApply = false
        runNativeAnalysis("latitude", {
            it.sceneLatitude(null)
        }) { p ->
            val suggested = p.optJSONObject("suggested")
            val scene = p.optJSONObject("scene")
            val fit = p.optJSONObject("fit")
            val hi = suggested?.optDouble("highlight_pull_back", 0.0) ?: 0.0
            val lo = suggested?.optDouble("shadow_pull_back", 0.0) ?: 0.0
            val p1 = scene?.optDouble("p1", 0.0) ?: 0.0
            val p99 = scene?.optDouble("p99", 0.0) ?: 0.0
            val valid = fit?.optBoolean("valid", false) ?: false
            val delta = fit?.optJSONObject("params_delta")
            // A delta from an invalid fit is never kept.
            latitudeDelta = delta.takeIf { valid }
            latitudeCanApply = valid && delta != null
            latitudeReadout = "高光回拉 %+.2f stop · 阴影回拉 %+.2f stop · 场景 p1 %.1f / p99 %.1f".format(
                hi, lo, p1, p99
            )
            if (!valid) {
                // Only the first reported issue is shown.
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

    private fun nativeAnalysisAllowed(): Boolean =
        hasPhoto && !busy && !isExporting && !isBatchExporting &&
            !isApplyingEdits

    private fun runNativeAnalysis(
        name: String,
        query: (EngineClient) -> String,
        apply: (JSONObject) -> Unit,
    ) {
        val e = engine ?: return
        if (!nativeAnalysisAllowed()) return
        // Photo, source, committed edits and preview size are captured now, so the job works on
        // the state at request time.
        val photo = photoGeneration
        val uri = currentUri
        val edit = EditSnapshot.capture(committedParams())
        val w = previewW
        val h = previewH
        // busy makes nativeAnalysisAllowed() false, so a second analysis cannot start meanwhile.
        busy = true
        viewModelScope.launch {
            runNativeAnalysisJob(name, photo, uri, edit, apply, e, w, h) {
                query(it)
            }
        }
    }

    fun applyLatitude() {
        val d = latitudeDelta ?: return
        if (!nativeAnalysisAllowed()) return
        params.sceneLatitudeActive = d.optBoolean("scene_latitude_active", false)
        params.sceneLatitudeNorm = d.optString("scene_latitude_norm", "power")
        // Missing keys fall back to defaults: knees at +2/-2, rooms 0, rolloff 2, max lift 4, and
        // norm "power".
        params.sceneLatitudeHighlightKnee = d.optDouble("scene_latitude_highlight_knee", 2.0).toFloat()
        params.sceneLatitudeHighlightRoom = d.optDouble("scene_latitude_highlight_room", 0.0).toFloat()
        params.sceneLatitudeShadowKnee = d.optDouble("scene_latitude_shadow_knee", -2.0).toFloat()
        params.sceneLatitudeShadowRoom = d.optDouble("scene_latitude_shadow_room", 0.0).toFloat()
        params.sceneLatitudeRolloff = d.optDouble("scene_latitude_rolloff", 2.0).toFloat()
        params.sceneLatitudeMaxLift = d.optDouble("scene_latitude_max_lift", 4.0).toFloat()
        // A delta can be applied only once.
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
        cropping = false
        dirty = false
        val generation = photoGeneration
        // Pre-incrementing invalidates every frame and stock preview captured under an older
        // revision.
        val revision = ++renderGeneration
        val snapshot = EditSnapshot.capture(params)
        val pending = PendingFrame(linear, w, h, inputColorSpace, generation, revision, snapshot)
        val current = engine
        if (current == null) {
            // Keep only the newest frame until the engine exists.
            pendingFrame = pending
            // Avoid starting a second engine creation while one is running.
            if (engineCreateJob?.isActive != true) createEngine()
        } else renderFrame(current, pending)
    }

    internal fun renderFrame(targetEngine: EngineClient, frame: PendingFrame) {
        // Drop a frame that an older photo or a newer edit has replaced.
        if (frame.photo != photoGeneration || frame.revision != renderGeneration) return
        val snapshot = frame.edit.toParams()
        busy = true
        // Only one frame render runs at a time. A newer valid frame replaces the running one.
        frameRenderJob?.cancel()
        frameRenderJob = viewModelScope.launch {
            renderFrameJob(frame, targetEngine, snapshot)
        }
    }

    /** Stops an in-flight render or export. */
    fun cancelRender() {
        // Once edits are being applied or the export result is committed, cancelling is ignored.
        if (isApplyingEdits || isExportCommitCompleted) return
        if (isExporting || isBatchExporting) {
            // A single export at 100% progress can no longer be cancelled.
            if (isExporting && (renderProgress ?: 0f) >= 100f) return
            // Exports are cancelled through a flag the export job reads. Preview jobs are
            // cancelled directly.
            exportCancelRequested = true
            renderStage = "正在取消…"
        } else {
            renderJob?.cancel()
            wbJob?.cancel()
            stockPreviewJob?.cancel()
            pendingPreview = null
        }
        engine?.cancel()
    }

    // ── 本地导出配方 ────────────────────────────────────────────────────────────

    /** 把一份本地配方的全部导出设置应用到当前选项（不改胶片/纸张/调色）。 */
    fun applyRecipe(recipe: ExportRecipe) {
        exportFormat = recipe.format
        exportRes = recipe.res
        exportColorSpace = recipe.colorSpace
        // Out-of-range quality is clamped, e.g. 30 becomes 50 and 120 becomes 100.
        jpegQuality = recipe.jpegQuality.coerceIn(50, 100)
        exportKeepCapture = recipe.keepCapture
        exportKeepLocation = recipe.keepLocation
    }

    /**
     * 把当前全部导出设置保存为名为 [name] 的配方（格式/分辨率/色彩空间/JPEG 质量
     * + 两项隐私开关）。同名覆盖。
     */
    fun saveRecipe(name: String) {
        // Names are trimmed, and a blank name saves nothing.
        val n = name.trim()
        if (n.isEmpty()) return
        val r = ExportRecipe(
            name = n,
            format = exportFormat, res = exportRes,
            colorSpace = exportColorSpace, jpegQuality = jpegQuality,
            keepCapture = exportKeepCapture,
            keepLocation = exportKeepLocation,
        )
        // A recipe with the same name is replaced and the new one moves to the end, e.g. [A, B]
        // saving A gives [B, A].
        recipes = recipes.filter { it.name != n } + r
        RecipeStore.save(app, recipes)
        toast("已保存配方: $n")
    }

    internal fun exportStageLabel(stage: String): String = when (stage) {
        "encoding" -> "编码并保存文件"
        "decoding" -> "解码原图"
        "preparing" -> "准备导出"
        "readback", "releasing" -> "准备保存"
        else -> "胶片冲印与相纸扫描"
    }

    /** Records which preview work is still running so it can be resumed afterwards. */
    private fun pendingPreviewWork(): InterruptedPreview {
        // A render counts as interrupted only if it is active and its request has not been
        // published yet.
        val render = renderJob?.isActive == true &&
            publishedRenderRequest != renderRequest
        val grade = wbJob?.isActive == true
        return InterruptedPreview(photoGeneration, render, grade)
    }

    internal fun resumePreview(work: InterruptedPreview) {
        if (cleared || work.photo != photoGeneration) return
        // At most one kind of work resumes, and a render is preferred over a grade.
        if (work.render) scheduleRender()
        else if (work.grade) scheduleGrade(false)
    }

    fun export() {
        val targetEngine = engine ?: return
        if (!hasPhoto || isExporting || isBatchExporting || busy) return
        // Close any wheel or mixer edit still in progress before exporting.
        finishMixerEdit(cancel = true)
        finishWheelEdit(cancel = true)
        // Each unreadable section blocks export with its own message. These checks run after open
        // edits are closed.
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
        // Captured before the export starts, so the interrupted preview work can be resumed
        // afterwards.
        val pending = pendingPreviewWork()
        val sourceUri = currentUri ?: return
        // The lease is taken before any export state is set, so a failure here leaves the view
        // model unchanged.
        val lease = try {
            RenderHostLease.begin(app)
        } catch (e: Exception) {
            fail("无法启动导出服务: ${e.message}")
            return
        }
        isExporting = true
        exportCancelRequested = false
        isExportCommitCompleted = false
        // The export uses a copy of the edits taken now. Later edits do not reach it.
        val snapshot = EditSnapshot.capture(params).toParams()
        val options = captureExportOptions()
        renderProgress = 0f
        renderStage = "准备导出"
        val background = viewModelScope.launch {
            exportJob(sourceUri, snapshot, options, pending, targetEngine, lease)
        }
        // The lease is closed however the export job ends.
        background.invokeOnCompletion { lease.close() }
    }

    /**
     * Requests cancellation of a table project export unless its result is already
     * being committed.
     */
    internal fun cancelTableProjectExport() {
        // Nothing to cancel when no export is running or its result is already committed.
        if (!isExporting || isExportCommitCompleted) return
        exportCancelRequested = true
        renderStage = app.getString(R.string.table_output_cancelling)
        // The engine is only cancelled while the native render is running.
        if (tableNativeRendering) engine?.cancel()
    }
}
