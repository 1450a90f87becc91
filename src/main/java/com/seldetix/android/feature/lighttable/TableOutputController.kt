/*
 * Drives a light-table export dialog through one session at a time. open deep-copies the scene,
 * can rebind every item's source through EditStore on the IO dispatcher, and then builds a
 * TableExportRequest. update debounces option changes and renders a scaled-down preview off the
 * main thread. submit hands the request to the editor view model and maps the outcome to result or
 * error. All observable fields are Compose state, and a visit counter bumped by open and close
 * lets each coroutine drop its work once its session is over.
 */
package com.seldetix.android.feature.lighttable

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.res.ResourcesCompat

import com.seldetix.android.R
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TableBox
import com.seldetix.android.core.model.TableExportOptions
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.data.export.TableComposition
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope must outlive the dialog, because close cancels only the preview job; a prepare
 * coroutine keeps running, and its result is ignored through the visit check.
 */
class TableOutputController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * The single in-flight preview render; its identity decides which coroutine may clear
     * previewPending.
     */
    private var previewJob: Job? = null
    // Bumped on every open/close so stale coroutines can tell they are outdated.
    private var visit = 0L
    /**
     * Bitmaps keyed by item id, looked up by the preview renderer and dropped on close.
     */
    private var images = emptyMap<String, Bitmap>()

    var shown by mutableStateOf(false)
        private set
    var preparing by mutableStateOf(false)
        private set
    var options by mutableStateOf(TableExportOptions())
        private set
    var request by mutableStateOf<TableExportRequest?>(null)
        private set
    var preview by mutableStateOf<Bitmap?>(null)
        private set
    var previewPending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var result by mutableStateOf<String?>(null)
        private set

    fun open(
        scene: LightTableScene,
        viewport: TableBox?,
        fade: Float,
        title: String,
        images: Map<String, Bitmap>,
        bind: Boolean,
    ) {
        // A second open while one is still preparing is ignored rather than queued, so the first
        // scene and title stay in effect.
        if (preparing) return
        val current = ++visit
        shown = true
        preparing = true
        preview = null
        error = null
        result = null
        options = TableExportOptions(title = title)
        this.images = images
        scope.launch {
            try {
                // Deep copy so later edits to the live scene do not leak into the export.
                val captured = LightTableScene.fromJson(scene.toJson())
                // Each distinct source uri is resolved once, and every item sharing that uri gets
                // the same resolved source; getValue cannot miss because the map was built from
                // these same items.
                val confirmed = if (bind) withContext(Dispatchers.IO) {
                    val sources = captured.items
                        .map { it.source }
                        .distinctBy { it.uri }
                        .associate { it.uri to EditStore.tableSource(context, it) }
                    captured.copy(items = captured.items.map {
                        it.copy(source = sources.getValue(it.source.uri))
                    })
                } else captured
                // If close or another open ran meanwhile, visit has moved on and the resolved
                // scene is discarded.
                if (current == visit) {
                    request = TableExportRequest(confirmed, options, viewport, fade)
                    // Starts the first preview using whatever options were set while preparing,
                    // since update only stored them while request was still null.
                    update(options)
                }
            } catch (e: CancellationException) {
                // Rethrown so scope cancellation is not reported as a user-facing error.
                throw e
            } catch (failure: Exception) {
                if (current == visit) error = describe(failure)
            } finally {
                // Only the session that set the flag clears it, so a newer session's preparing
                // state is left alone.
                if (current == visit) preparing = false
            }
        }
    }

    fun close() {
        visit++
        previewJob?.cancel()
        shown = false
        request = null
        preview = null
        images = emptyMap()
        error = null
        result = null
        preparing = false
        previewPending = false
    }

    fun update(value: TableExportOptions) {
        options = value
        error = null
        result = null
        // Without a request yet, only the options are stored; open applies them when it builds the
        // request.
        val current = request ?: return
        request = current.copy(options = value)
        previewJob?.cancel()
        previewPending = true
        val flight = visit
        previewJob = scope.launch {
            var made: Bitmap? = null
            try {
                // Debounce rapid option changes before rendering.
                delay(160L)
                // Read after the debounce, so the render reflects the newest options rather than
                // those captured at launch.
                val latest = request!!
                val plan = latest.plan()
                withContext(Dispatchers.IO) {
                    val token = currentCoroutineContext()
                    // Preview is rendered to fit within 480x480.
                    val scale = minOf(480f / plan.width, 480f / plan.height)
                    val reduced = plan.copy(
                        width = (plan.width * scale).toInt().coerceAtLeast(1),
                        height = (plan.height * scale).toInt().coerceAtLeast(1),
                        scale = plan.scale * scale,
                        offsetX = plan.offsetX * scale,
                        offsetY = plan.offsetY * scale,
                    )
                    val font = requireNotNull(
                        ResourcesCompat.getFont(context, R.font.resource_han_rounded_regular),
                    )
                    // check aborts rendering once this job is cancelled, and unknown item ids
                    // yield a null image.
                    made = TableComposition.render(
                        reduced,
                        font,
                        check = { token.ensureActive() },
                        image = { images[it.id] },
                    )
                }
                // Publishing clears made, which hands ownership to preview so the finally block
                // does not recycle the shown bitmap.
                if (flight == visit && isActive) {
                    preview = made
                    made = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (failure: Exception) {
                if (flight == visit) error = describe(failure)
            } finally {
                // Recycles a bitmap that was rendered but never published, whether stale,
                // cancelled or followed by a failure.
                made?.recycle()
                // A cancelled job's finally can run after update has installed a newer job, so
                // only the current job clears the pending flag.
                if (previewJob == currentCoroutineContext()[Job]) previewPending = false
            }
        }
    }

    fun submit(vm: EditorViewModel) {
        if (preparing || vm.isExporting) return
        val current = request ?: return
        error = null
        result = null
        // A false return means the view model refused to start; otherwise the callback later sets
        // result or error.
        if (!vm.exportTableProject(current) { outcome ->
                outcome.fold(
                    onSuccess = { result = it },
                    onFailure = { failure ->
                        Log.w(Tag, "Project output did not commit", failure)
                        error = describe(failure)
                    },
                )
            }
        ) {
            error = context.getString(R.string.table_output_busy)
        }
    }

    private fun describe(failure: Throwable): String {
        // Gathers messages from the failure and every cause, so a code anywhere in the chain
        // matches; the first matching branch wins, so capacity beats stale.
        val codes = generateSequence(failure) { it.cause }
            .mapNotNull { it.message }
            .toSet()
        return context.getString(when {
            failure is OutOfMemoryError || "TABLE_EXPORT_CAPACITY" in codes -> R.string.table_output_capacity
            "TABLE_EXPORT_STALE" in codes -> R.string.table_output_stale
            "TABLE_EXPORT_CHANGED" in codes || "SOURCE_CONTENT_CHANGED" in codes ||
                "SOURCE_RELINKED" in codes -> R.string.table_output_changed
            "TABLE_EXPORT_SOURCE" in codes || "EDIT_VERSION_MISSING" in codes ||
                "EDIT_MISSING" in codes -> R.string.table_source_missing
            "TABLE_EXPORT_DETAIL" in codes -> R.string.table_output_detail
            "TABLE_EXPORT_DISK" in codes -> R.string.table_output_disk
            "TABLE_EXPORT_EMPTY" in codes -> R.string.table_output_empty
            "TABLE_EXPORT_SPAN" in codes -> R.string.table_output_span
            "TABLE_EXPORT_RAW_UNEDITED" in codes -> R.string.table_output_raw_unedited
            "TABLE_EXPORT_PRECISION" in codes -> R.string.table_output_precision
            "TABLE_EXPORT_UNSUPPORTED" in codes -> R.string.table_output_unsupported
            "TABLE_EXPORT_TITLE" in codes -> R.string.table_output_title_error
            // Cancellation is checked last, by class name and then by any message containing
            // "cancel", so specific codes take precedence.
            failure.javaClass.simpleName == "ExportCancelled" -> R.string.table_output_cancelled
            codes.any { it.contains("cancel", ignoreCase = true) } -> R.string.table_output_cancelled
            else -> R.string.table_output_failure
        })
    }

    private companion object {
        /**
         * Log tag used when a project output does not commit.
         */
        const val Tag = "TableOutput"
    }
}
