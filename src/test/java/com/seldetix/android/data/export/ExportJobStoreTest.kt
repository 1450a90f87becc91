/*
 * Tests ExportJobStore's receipts, one JSON file per job under filesDir/export-jobs, in three
 * ways. A fresh store's recover pass must settle jobs left mid-flight. Writing a receipt must
 * prune old finished receipts. ExportCoordinator's task must move a real job through its phases.
 * Receipts are read back from disk directly, so these tests pin the file layout and the state and
 * error strings. RenderHostRule supplies the render host the coordinator needs, and pumpMainUntil
 * keeps the main looper running while the IO coroutine works.
 */
package com.seldetix.android.data.export

import android.app.Application
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportFrameRequest
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.export.ExportJobStore.State
import com.seldetix.android.engine.host.RenderHostRule
import com.seldetix.android.engine.host.pumpMainUntil
import com.seldetix.android.engine.host.writeTestJpeg
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The export job receipts: phases only move forward, and interrupted jobs are settled on recovery. */
@RunWith(RobolectricTestRunner::class)
class ExportJobStoreTest {
    @get:Rule val host = RenderHostRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val options = ExportOptions("JPEG", 0, "sRGB", 95, true, false, false)
    private val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    /**
     * Each call draws a new random job id, so every request gets its own receipt file.
     */
    private fun request() = ExportFrameRequest(
        UUID.randomUUID().toString(), "0".repeat(64), "photo.jpg", false,
        EditSnapshot.capture(EditorParams()), options, "decoder", "renderer",
    )

    /**
     * Reads the receipt file itself, bypassing the store, so the assertions see exactly what is on
     * disk.
     */
    private fun receipt(request: ExportFrameRequest) = JSONObject(File(app.filesDir, "export-jobs/${request.jobId}.json").readText())

    private fun state(request: ExportFrameRequest) = State.valueOf(receipt(request).getString("state"))

    @Test
    fun recoverySettlesEveryInterruptedJobByWhatItLeftBehind() {
        val store = ExportJobStore(app)
        // A PUBLISHING job whose pending file is still on disk and whose final file is absent must
        // end FAILED, with the partial file deleted.
        val partial = request().also { store.write(it, State.PUBLISHING, File(pictures, "Theia_a.jpg.pending").apply { writeText("x") }.path) }
        // A PUBLISHING job whose final file exists and whose pending file is gone has completed
        // its output, so recovery must mark it SUCCEEDED.
        val finished = request().also { store.write(it, State.PUBLISHING, File(pictures, "Theia_b.jpg.pending").path) }
        File(pictures, "Theia_b.jpg").writeText("done")
        // A MediaStore row still flagged IS_PENDING marks a publish that never finished; recovery
        // must fail the job and remove the row.
        val pendingRow = app.contentResolver.insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "Theia_c.jpg"); put(MediaStore.Images.Media.IS_PENDING, 1) },
        )!!
        val inMediaStore = request().also { store.write(it, State.PUBLISHING, pendingRow.toString()) }
        val rendering = request().also { store.write(it, State.RENDERING) }
        val cancelled = request().also { store.write(it, State.CANCELLED, null, "cancelled") }

        // Recovery runs on a new store instance, as on the next process start, so no in-memory
        // state from the writes above can help it.
        ExportJobStore(app).recover()

        assertEquals(State.FAILED, state(partial))
        assertFalse(File(pictures, "Theia_a.jpg.pending").exists())
        assertEquals(State.SUCCEEDED, state(finished))
        assertEquals(State.FAILED, state(inMediaStore))
        // The query gives null when the row is gone or yields no data, so any surviving row fails
        // the assertion.
        assertNull(app.contentResolver.query(pendingRow, null, null, null, null)?.use { if (it.moveToFirst()) it else null })
        assertEquals(State.FAILED, state(rendering))
        assertEquals("Export interrupted by process exit", receipt(rendering).getString("error"))
        // A job already in a final state such as CANCELLED is left as it was.
        assertEquals(State.CANCELLED, state(cancelled))
    }

    @Test
    fun onlyTheNewest32FinishedReceiptsAreKept() {
        val store = ExportJobStore(app)
        val running = request().also { store.write(it, State.RENDERING) }
        // The running receipt is made the oldest file, so it would be the first to go if pruning
        // ignored job state.
        File(app.filesDir, "export-jobs/${running.jobId}.json").setLastModified(0)
        val finished = (0 until 40).map { i ->
            request().also {
                store.write(it, State.SUCCEEDED, "done")
                // Finished receipts get rising timestamps of 1,000,000 + i·1000 ms, so the first
                // eight, i = 0..7, are the oldest.
                File(app.filesDir, "export-jobs/${it.jobId}.json").setLastModified(1_000_000L + i * 1000L)
            }
        }
        // With this FAILED receipt there are 41 finished receipts. Keeping the newest 32 drops the
        // nine oldest, and the running receipt survives despite its age, leaving 33 files.
        store.write(request(), State.FAILED)
        val kept = File(app.filesDir, "export-jobs").list()!!.toSet()
        assertEquals(32 + 1, kept.size)
        assertTrue("${running.jobId}.json" in kept)
        assertTrue(finished.take(8).none { "${it.jobId}.json" in kept })
    }

    @Test
    fun phasesOnlyMoveForwardAndEndAtTheirOutcome() {
        val uri = writeTestJpeg(app, "job.jpg", 8, 8)
        lateinit var task: ExportCoordinator.Task
        // Runs on IO while the main thread pumps its looper below; the callback receives the live
        // task after its receipt has reached PREPARING.
        val run = CoroutineScope(Dispatchers.IO).async {
            ExportCoordinator.get(app).run(uri, "job.jpg", EditSnapshot.capture(EditorParams()), options, {}) { started, _ ->
                task = started
                assertEquals(State.PREPARING, state(task.request))
                task.phase(State.ENCODING)
                // Moving back from ENCODING to RENDERING must throw.
                assertTrue(runCatching { task.phase(State.RENDERING) }.isFailure)
                task.publishing("content://media/external_primary/images/media/9")
                task.succeeded("content://media/external_primary/images/media/9")
                // Once a job has SUCCEEDED, even a move to FAILED is refused.
                assertTrue(runCatching { task.phase(State.FAILED) }.isFailure)
                // Throwing after success shows that the coordinator's failure path does not
                // overwrite the succeeded receipt or its destination.
                throw IllegalStateException("after success")
            }
        }
        pumpMainUntil { run.isCompleted }
        assertTrue(run.getCompletionExceptionOrNull() is IllegalStateException)
        // A later failure does not undo a success.
        assertEquals(State.SUCCEEDED, state(task.request))
        assertEquals("content://media/external_primary/images/media/9", receipt(task.request).getString("destination"))

        val cancelled = CoroutineScope(Dispatchers.IO).async {
            ExportCoordinator.get(app).run(uri, "job.jpg", EditSnapshot.capture(EditorParams()), options, {}) { started, _ ->
                task = started
                task.phase(State.RENDERING)
                // A CancellationException from the body must be recorded as CANCELLED rather than
                // FAILED.
                throw java.util.concurrent.CancellationException("Export cancelled")
            }
        }
        pumpMainUntil { cancelled.isCompleted }
        assertEquals(State.CANCELLED, state(task.request))
    }
}
