package com.seldetix.android.feature.editor

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.R
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditGroup
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.data.metadata.DateImprintMetadata
import com.seldetix.android.engine.EngineTaskQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

// This file is part 3 of 11 of the EditorViewModel class. It holds the preview-work tracking,
// the undo/redo history, the edit transfer flow, and the crop and geometry helpers.
// Members used here that are declared in other parts:
//   internal fun getApp(): Application
//   internal fun setApplyingEdits(value: Boolean)
//   internal fun isApplyingEdits(): Boolean
//   internal fun setEditTransferError(message: String?)
//   private fun setPreviewWorkRunning(running: Boolean)
//   internal var canTransferEdits: Boolean
//   internal fun setParams(params: EditorParams)
//   fun getParams(): EditorParams
//   fun getSourceBitmap(): Bitmap?
//   fun getFilms(): List<Stock>
//   fun getPapers(): List<Stock>
//   fun isCropping(): Boolean
//   fun setCropping(value: Boolean)
//   fun setCropAspect(aspect: String)
//   private fun setLog(log: String)
//   fun getLog(): String
//   private fun setCurrentUri(uri: Uri?)
//   fun getCurrentUri(): Uri?
//   fun getPhotos(): List<Uri>
//   internal fun setBusy(value: Boolean)
//   internal fun setRenderProgress(progress: Float?)
//   internal fun setRenderStage(stage: String?)
//   private fun setErrorMessage(message: String?)
//   private fun setCanUndo(value: Boolean)
//   private fun setCanRedo(value: Boolean)
//   fun getCurrentIsRaw(): Boolean
//   internal fun grade(p: EditorParams): Grade
//   fun finishWheelEdit(cancel: Boolean)
//   fun finishMixerEdit(cancel: Boolean)
//   fun finishColorEdit(cancel: Boolean)
//   fun finishCurveEdit(cancel: Boolean)
//   fun scheduleCameraWb()
//   fun scheduleRender()
//   fun scheduleGrade(immediate: Boolean = ...)
class EditorViewModel(application: Application) : AndroidViewModel(application) {
  private var renderJob: Job? = null
  private var frameRenderJob: Job? = null
  internal var wbJob: Job? = null
    private set(value) {
      field = value
      // Assigning a job updates the preview-busy flag at once, and again when the job ends.
      trackPreviewWork(value)
    }
  private var cameraWbJob: Job? = null
    set(value) {
      field = value
      trackPreviewWork(value)
    }
  private var curveStart: ToneCurves? = null
  private var curveStartUnreadable: String? = null
  private var colorStart: ColorAdjustments? = null
  private var colorStartUnreadable: String? = null
  private var mixerStart: ChannelMixer? = null
  private var mixerStartUnreadable: String? = null
  private var wheelStart: ColorWheels? = null
  private var wheelStartUnreadable: String? = null
  internal var previewW = 0
  internal var previewH = 0
  internal var suppressHistory = false
  internal val freshlySmartDeveloped: MutableSet<Uri> = mutableSetOf()
  internal val undoHistory: MutableMap<String, MutableList<String>> = mutableMapOf()
  internal val redoHistory: MutableMap<String, MutableList<String>> = mutableMapOf()
  internal val engineTasks = EngineTaskQueue()
  private val renderCacheLazy: Lazy<ExportRenderCache> = lazy { ExportRenderCache(getApp()) }
  private val dateImprintMetadataState: MutableState<DateImprintMetadata> = mutableStateOf(DateImprintMetadata())

  // Refreshes the busy flag now and again on the main thread once the job completes.
  private fun trackPreviewWork(job: Job?) {
    trackPreviewWorkRefresh(this)
    job?.invokeOnCompletion {
      viewModelScope.launch(Dispatchers.Main.immediate) { trackPreviewWorkRefresh(this@EditorViewModel) }
    }
  }

  internal fun getRenderCache(): ExportRenderCache = renderCacheLazy.value
  internal fun getExportCacheStats(): ExportRenderCache.Stats = getRenderCache().stats
  internal val renderTaskState: EngineTaskQueue.Snapshot get() = engineTasks.snapshot.value
  /**
   * Each line is cut to 2048 characters, counting the ellipsis, and the log keeps only its last
   * 32,768 characters.
   */
  fun append(s: String) { val line = (if (s.length>2048) s.take(2047)+"…" else s)+"\n"; setLog((getLog()+line).takeLast(32_768)) }
  fun dismissError() { setErrorMessage(null) }
  internal fun setDateImprintMetadata(metadata: DateImprintMetadata) { dateImprintMetadataState.value = metadata }
  internal fun getDateImprintMetadata(): DateImprintMetadata = dateImprintMetadataState.value
  fun setDateImprintEnabled(enabled: Boolean) { getParams().dateImprintActive = enabled; if (enabled) getDateImprintMetadata().applyTo(getParams()); scheduleRender() }
  fun usePhotoDateImprint() {
    val oldText = getParams().dateImprintText to getParams().dateImprintDataText
    getDateImprintMetadata().applyTo(getParams(), true)
    // The render runs only when the imprint text actually changed.
    if (oldText != (getParams().dateImprintText to getParams().dateImprintDataText)) scheduleRender()
  }
  internal fun fail(msg: String) { setErrorMessage(msg); append(msg) }
  internal fun toast(msg: String) { viewModelScope.launch(Dispatchers.Main.immediate) { Toast.makeText(getApp(), msg, Toast.LENGTH_SHORT).show() } }

  fun previewWidth(): Int = previewW
  fun previewHeight(): Int = previewH

  fun restoreUri(uriString: String?) { if (!uriString.isNullOrEmpty()) setCurrentUri(Uri.parse(uriString)) }
  fun persistReadPermission(uri: Uri) {
    // Providers may refuse persistable access; the photo stays usable for this session.
    try {
      getApp().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (e: SecurityException) {
    }
  }

  fun resetAll() {
    if (isApplyingEdits()) return
    // Open slider edits are cancelled before resetting, so their start values cannot be restored
    // over the defaults.
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    setParams(EditorParams()); setCropAspect("原始"); scheduleRender()
  }

  // Histories are keyed by media URI, so undo and redo stay within the photo being edited.
  internal var lastHistoryKey: String? = null
  private var lastHistoryEditMs = 0L
  /**
   * With no open photo, all history shares the "session" key.
   */
  internal fun historyKey(uri: Uri? = getCurrentUri()): String = uri?.toString() ?: "session"
  /**
   * While a curve, colour, mixer or wheel edit is open, its start values stand in for the live
   * ones, so history, saves and transfers never capture a half-finished drag.
   */
  internal fun committedParams(): EditorParams = if (curveStart != null || colorStart != null || mixerStart != null || wheelStart != null) getParams().copy().also { copy ->
    curveStart?.let { copy.toneCurves = it; copy.unreadableToneCurves = curveStartUnreadable }
    colorStart?.let { copy.colorAdjustments = it; copy.unreadableColorAdjustments = colorStartUnreadable }
    wheelStart?.let { copy.colorWheels = it; copy.unreadableColorWheels = wheelStartUnreadable }
    mixerStart?.let { copy.channelMixer = it; copy.unreadableChannelMixer = mixerStartUnreadable }
  } else getParams()
  private fun historySnapshot(): String = committedParams().toJson().toString()
  /**
   * Undo needs more than one entry because the bottom entry is the baseline.
   */
  internal fun refreshHistoryButtons() { val key = historyKey(); setCanUndo((undoHistory[key]?.size ?: 0) > 1); setCanRedo(!redoHistory[key].isNullOrEmpty()) }
  private fun recordHistory() {
    if (suppressHistory) return
    // The first call for a key seeds the stack with the current state and then returns at the next
    // check, so that entry becomes the baseline that undo never removes.
    val key = historyKey(); val snapshot = historySnapshot(); val stack = undoHistory.getOrPut(key) { mutableListOf(snapshot) }
    if (stack.lastOrNull() == snapshot) return
    val now = SystemClock.elapsedRealtime()
    // Edits to the same photo less than 350 ms apart replace the top entry instead of adding one,
    // so a drag makes one undo step. stack.size > 1 keeps the baseline from being overwritten.
    if (lastHistoryKey == key && now - lastHistoryEditMs < 350 && stack.size > 1) {
      stack[stack.lastIndex] = snapshot
      redoHistory[key]?.clear()
      lastHistoryEditMs = now
    } else {
      stack.add(snapshot)
      // At most 64 entries are kept per photo; the oldest is dropped first.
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
      // remove returns true only once per URI, so the neutral first entry is added only on the
      // first seed after a smart develop.
      undoHistory[key] = if (freshlySmartDeveloped.remove(uri)) mutableListOf(EditorParams().toJson().toString(), json) else mutableListOf(json)
      redoHistory.remove(key)
    }
    // A null key means the next edit can never be merged with an edit recorded before seeding.
    lastHistoryKey = null; refreshHistoryButtons()
  }
  fun undo() = restoreHistory(false)
  fun redo() = restoreHistory(true)
  private fun restoreHistory(redo: Boolean) {
    if (isApplyingEdits()) return
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    val key = historyKey(); val stack = undoHistory[key] ?: return; val redo0 = redoHistory.getOrPut(key){mutableListOf()}
    if ((redo && redo0.isEmpty()) || (!redo && stack.size <= 1)) return
    val previous = getParams().copy()
    // Undo moves the current committed state onto the redo stack, pops the top entry and restores
    // the one below it. Redo moves the newest redo entry back onto the undo stack.
    val target = if (redo) { val next = redo0.removeAt(redo0.lastIndex); stack.add(next); next } else { redo0.add(historySnapshot()); stack.removeAt(stack.lastIndex); stack.last() }
    setParams(EditorParams.fromJson(JSONObject(target)))
    // The crop changed, so the aspect label follows it: full frame gets the original label,
    // anything smaller the custom one.
    if (previous.cropX != getParams().cropX || previous.cropY != getParams().cropY || previous.cropW != getParams().cropW || previous.cropH != getParams().cropH) setCropAspect(if (getParams().cropW >= 1f && getParams().cropH >= 1f) "原始" else "自定义")
    getCurrentUri()?.let { uri -> EditStore.save(getApp(), uri, committedParams()) }
    // Clearing lastHistoryKey makes the next edit open a new entry rather than merge into the
    // restored one. suppressHistory stops the scheduled work from recording the restored state as
    // a new edit, and it is cleared again after scheduling.
    refreshHistoryButtons(); lastHistoryKey = null; suppressHistory = true
    if (getCurrentIsRaw() && getCurrentUri() != null && (previous.cameraWbCustom != getParams().cameraWbCustom || previous.cameraWbKelvin != getParams().cameraWbKelvin || previous.cameraWbTint != getParams().cameraWbTint)) scheduleCameraWb()
    // If the deltas and the camera white balance are unchanged, regrading is enough; otherwise the
    // preview is rendered again.
    if (previous.deltaJson(previewW, previewH) == getParams().deltaJson(previewW, previewH) &&
      previous.cameraWbCustom == getParams().cameraWbCustom &&
      previous.cameraWbKelvin == getParams().cameraWbKelvin &&
      previous.cameraWbTint == getParams().cameraWbTint) scheduleGrade() else scheduleRender(); suppressHistory = false
  }

  fun syncSettingsToOtherPhotos() {
    if (isApplyingEdits()) return
    val source = getCurrentUri() ?: return; val template = committedParams().copy()
    val targets = getPhotos().filter { it != source }; var count = 0
    // Photos with no saved edits start from default params. Every target is reseeded so its undo
    // history begins at the synced state.
    targets.forEach { uri -> EditStore.load(getApp(), uri).let { existing -> (existing ?: EditorParams()).also { it.copySettingsFrom(template); EditStore.save(getApp(), uri, it); seedHistory(uri, it); count++ } } }
    toast("已同步到 $count 张照片（保留各自裁剪）")
  }

  @Throws(JSONException::class)
  fun captureEditTemplate(groups: Set<EditGroup>): EditTemplate = EditTemplate.capture(committedParams(), groups)

  // The source state is captured on the caller's thread; the per-photo rows are built on IO.
  internal suspend fun previewEditTransfer(template: EditTemplate, targets: List<Uri>): EditTransferPreview {
    setEditTransferError(null)
    val library = getPhotos().toSet()
    val sourceUri = getCurrentUri(); val source = EditSnapshot.capture(committedParams())
    // The lists are copied before the IO switch, so the rows are built from a fixed snapshot.
    val films = getFilms().toList(); val papers = getPapers().toList()
    val rows = withContext(Dispatchers.IO) {
      editTransferRows(targets, library, sourceUri, source, template, films to papers)
    }
    return EditTransferPreview(template, rows)
  }

  internal fun applyEditTransfer(preview: EditTransferPreview) {
    if (!canTransferEdits || preview.changes.isEmpty()) return
    // A prepared review is only valid against the photo list it was captured with.
    if (preview.changes.any { it.uri !in getPhotos() }) {
      setEditTransferError(getApp().getString(R.string.edit_targets_changed))
      return
    }
    // Refuse when the open photo was edited after the review was prepared.
    val current = preview.changes.firstOrNull { it.uri == getCurrentUri() }
    if (current != null && current.before != EditSnapshot.capture(committedParams())) {
      setEditTransferError(getApp().getString(R.string.edit_targets_changed))
      return
    }
    finishCurveEdit(true); finishColorEdit(true); finishMixerEdit(true); finishWheelEdit(true)
    setEditTransferError(null)
    setApplyingEdits(true)
    setBusy(true)
    setRenderStage(getApp().getString(R.string.edit_applying))
    setRenderProgress(null)
    viewModelScope.launch {
      val ledger = EditTransferLedger(); var failure: String? = null; var skipped: String? = null
      try {
        withContext(Dispatchers.IO) {
          preview.changes.forEachIndexed { index, change ->
            setRenderStage(getApp().getString(R.string.edit_applying_count, index + 1, preview.changes.size))
            val result = transferEditsToPhoto(getApp(), change.uri) { params ->
              if (change.uri == getCurrentUri()) {
                // For the open photo, every key except "_schema" is removed and the new values are
                // merged in. The stored result is the transferred state with the photo's own
                // schema marker kept.
                JSONObject(params.toJson().toString()).also { it.keys().asSequence().filter { key -> key != "_schema" }.toList().forEach(it::remove) }
                  .merge(change.after.json)
              } else if (change.changed) change.after.json else null
            }
            when (result) {
              is EditTransferWrite.Complete -> ledger.recordComplete(change.uri)
              is EditTransferWrite.Partial -> ledger.recordPartial(change.uri, result.warning)
              EditTransferWrite.Skipped -> skipped = getApp().getString(R.string.edit_target_changed)
              is EditTransferWrite.Failed -> { ledger.recordFailed(change.uri); failure = result.message; return@withContext }
            }
            setRenderProgress((index + 1f) / preview.changes.size)
          }
        }
        // A failure message takes precedence over a skipped message. Only a clean run closes the
        // dialog and turns off further transfers.
        if (failure != null) setEditTransferError(failure)
        else if (skipped != null) setEditTransferError(skipped)
        else { ledger.summaryText?.let(getMessages()::tryEmit); transferDialog = null; canTransferEdits = false }
      } finally {
        dispatchPartialSyncWarning(getApp(), getSession(), ledger.syncWarningBodyOrNull())
        setApplyingEdits(false); setBusy(false); setRenderStage(null); setRenderProgress(null)
      }
    }
  }

  fun resetGeometry() {
    if (isApplyingEdits()) return
    getParams().cropX = 0f; getParams().cropY = 0f; getParams().cropW = 1f; getParams().cropH = 1f
    getParams().quarterTurns = 0; getParams().flipH = false; getParams().flipV = false; getParams().rotationDeg = 0f
    setCropAspect("原始")
  }

  // ---- Crop ----
  private var cropEditStart: FloatArray? = null

  /**
   * Cropping does not start while overscan is active, with no source bitmap, or while a crop is
   * already open. The start box is kept for cancelCrop.
   */
  fun beginCrop() { if(isApplyingEdits()||isCropping() || getSourceBitmap() == null || getParams().overscanActive) return; cropEditStart = floatArrayOf(getParams().cropX,getParams().cropY,getParams().cropW,getParams().cropH); setCropping(true) }
  fun cancelCrop() { cropEditStart?.takeIf { it.size == 4 }?.let { getParams().cropX=it[0]; getParams().cropY=it[1]; getParams().cropW=it[2]; getParams().cropH=it[3]; setCropAspect(if(it[2] >= 1f && it[3] >= 1f) "原始" else "自定义") }; cropEditStart=null; setCropping(false) }
  fun resetCropSelection() { getParams().cropX=0f; getParams().cropY=0f; getParams().cropW=1f; getParams().cropH=1f; setCropAspect("原始") }
  /**
   * Width and height are clamped to [0.02, 1] first, and then the origin is clamped so the box
   * stays inside the frame. For example, w = 0.5 and x = 0.7 gives x = 0.5.
   */
  fun finishCrop() { if(!isCropping()) return; getParams().cropW = getParams().cropW.coerceIn(0.02f,1f); getParams().cropH = getParams().cropH.coerceIn(0.02f,1f); getParams().cropX = getParams().cropX.coerceIn(0f,1f-getParams().cropW); getParams().cropY = getParams().cropY.coerceIn(0f,1f-getParams().cropH); setCropping(false); cropEditStart=null; scheduleRender() }

  companion object {

    // Per-channel zone offset: red and blue move in opposite directions with warmth,
    // green follows the tint.
    private fun gradeZone(warmth: Float, tint: Float): FloatArray {
      // With warmth = 1 and tint = 1 the offsets are (0.18, -0.12, -0.18).
      return floatArrayOf(0.18f * warmth, tint * -0.12f, warmth * -0.18f)
    }

    private fun trackPreviewWorkRefresh(model: EditorViewModel) {
      model.setPreviewWorkRunning(
        model.renderJob?.isActive == true || model.frameRenderJob?.isActive == true ||
          model.wbJob?.isActive == true || model.cameraWbJob?.isActive == true,
      )
    }
  }
}

/**
 * "_schema" is skipped so the receiving object keeps its own schema marker.
 */
private fun JSONObject.merge(delta: JSONObject) { for (k in delta.keys()) if (k != "_schema") put(k, delta.get(k)) }
