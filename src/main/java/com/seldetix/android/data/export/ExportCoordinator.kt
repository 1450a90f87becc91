/*
 * Runs one export at a time. A process-wide coordinator serializes calls to run with a mutex,
 * recovers interrupted jobs from the job store on first use, and snapshots the source image on the
 * IO dispatcher. It then builds a frame request and hands a Task and the snapshot to the caller's
 * block. Task holds the job's state and writes each change to the store; states only move forward
 * and stop at a terminal one. A throwing block is recorded and rethrown, and any created snapshot
 * is closed.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.net.Uri
import android.os.Debug
import android.os.SystemClock
import android.util.Log

import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.ExportFrameRequest
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.export.ExportJobStore.State
import com.seldetix.android.data.export.ExportJobStore.State.*
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RawDecoder
import com.seldetix.android.engine.host.DescriptorRgba16Source
import com.seldetix.android.engine.host.RenderHostClient

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ExportCoordinator private constructor(context: Context) {
    companion object {
        @Volatile private var instance: ExportCoordinator? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked read see an instance
         * published by another thread, and the second check under the lock keeps a racing thread
         * from building a second coordinator.
         */
        fun get(context: Context): ExportCoordinator =
            instance ?: synchronized(this) {
                instance ?: ExportCoordinator(context).also { instance = it }
            }
    }

    private val app = context.applicationContext
    private val gate = Mutex()
    private val store = ExportJobStore(app)
    /**
     * Read and written only inside the gate, so the mutex orders access without a volatile.
     */
    private var recovered = false

    inner class Task(val request: ExportFrameRequest, private val verify: () -> Unit) {
        private var state = QUEUED
        private var destination: String? = null

        fun phase(next: State) {
            // Rejects any change after a terminal state, and any move to a state with a lower
            // ordinal; equal ordinals pass and rewrite the store.
            check(state !in setOf(SUCCEEDED, FAILED, CANCELLED))
            check(next.ordinal >= state.ordinal)
            state = next
            store.write(request, next, destination)
        }

        /**
         * The destination is set before phase so the store write carries it.
         */
        fun publishing(value: String) { destination = value; phase(PUBLISHING) }
        fun succeeded(value: String) { destination = value; phase(SUCCEEDED) }
        fun verifySource() = verify()

        suspend fun render(
            source: ExportSourceSnapshot,
            check: () -> Unit,
            progress: (String, Float) -> Unit,
        ): DescriptorRgba16Source {
            phase(RENDERING)
            return RenderHostClient(app).render(request, source.descriptor, check, progress)
        }

        internal fun failed(failure: Throwable) {
            // A failure raised after success is ignored, so a succeeded job is never overwritten.
            if (state == SUCCEEDED) return
            // Failures whose message mentions cancelling are recorded as cancellations
            val cancelled = failure is CancellationException ||
                (failure.message ?: "").contains("cancel", ignoreCase = true)
            // The detail joins the exception's simple class name and message; a null message
            // appears as "null".
            store.write(
                request,
                if (cancelled) CANCELLED else FAILED,
                destination,
                "${failure.javaClass.simpleName}: ${failure.message}",
            )
        }
    }

    suspend fun <T> run(
        uri: Uri,
        name: String,
        edit: EditSnapshot,
        options: ExportOptions,
        check: () -> Unit,
        block: suspend (Task, ExportSourceSnapshot) -> T,
    ): T = gate.withLock {
        var source: ExportSourceSnapshot? = null
        try {
            // Interrupted jobs are recovered once per coordinator
            withContext(Dispatchers.IO) {
                if (!recovered) { store.recover(); recovered = true }
            }
            check()
            withContext(Dispatchers.IO) {
                val started = SystemClock.elapsedRealtime()
                var completed = false
                try {
                    // Assigned inside the IO block; requireNotNull below turns a missing snapshot
                    // into an error.
                    source = ExportSourceSnapshot.create(app, uri, options.keepLocation, check)
                    completed = true
                } finally {
                    val runtime = Runtime.getRuntime()
                    // Logged in finally, so a failed or cancelled snapshot still reports its time
                    // and heap use with completed=false.
                    Log.i(
                        "SpkExport",
                        "stage=source_snapshot elapsed_ms=${SystemClock.elapsedRealtime() - started}" +
                            " completed=$completed managed_bytes=${runtime.totalMemory() - runtime.freeMemory()}" +
                            " native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                    )
                }
            }
            val snapshot = requireNotNull(source)
            // The job id is a fresh random UUID and the name is cut to at most 512 characters.
            val request = ExportFrameRequest(
                UUID.randomUUID().toString(), snapshot.sha256,
                name.take(512), RawDecoder.isRaw(app, uri, name),
                edit, options,
                RawDecoder.decoderIdentity,
                EngineClient.buildInfo(),
            )
            val task = Task(request) { snapshot.verifyOriginal(app, uri, options.keepLocation, check) }
            // QUEUED is written directly because a new Task already starts in QUEUED and phase
            // only writes the state it moves to.
            withContext(Dispatchers.IO) { store.write(request, QUEUED); task.phase(PREPARING) }
            try { block(task, snapshot) } catch (e: Throwable) {
                // NonCancellable lets the store write finish even when cancellation is what made
                // the block throw.
                withContext(NonCancellable + Dispatchers.IO) { task.failed(e) }
                throw e
            }
        } finally { source?.close() }
    }
}
