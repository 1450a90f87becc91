/*
 * Runs one export render in a separate bound service and returns the rendered pixels as a
 * descriptor-backed source. render binds on the main thread and waits up to 10 seconds for the
 * host Messenger. It then sends a START message carrying the job id, the request JSON and the
 * source descriptor, and awaits a result that the Connection's main-looper handler completes from
 * host replies. A background loop re-runs the caller's check every 100 ms. Whatever the outcome,
 * finish runs non-cancellably: it cancels the host job, kills the host process if no reply comes,
 * closes pixels the caller never took, and unbinds.
 */
package com.seldetix.android.engine.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import com.seldetix.android.core.model.ExportFrameRequest
import com.seldetix.android.engine.ExportFailure
import com.seldetix.android.engine.ExportFailureCode
import com.seldetix.android.engine.SpkException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class RenderHostClient(private val context: Context) {
    /**
     * Invoked on the main thread with the host's pid when the host reports STARTED.
     */
    internal var onHostStarted: ((Int) -> Unit)? = null

    suspend fun render(
        request: ExportFrameRequest,
        source: ParcelFileDescriptor,
        check: () -> Unit,
        progress: (String, Float) -> Unit
    ): DescriptorRgba16Source = coroutineScope {
        val connection = Connection(request.jobId, progress)
        // Set only once the result has arrived and the final check passed; it tells finish whether
        // the caller now owns the pixel source or it must be closed there.
        var ownedResult = false
        var supervisor: Job? = null
        try {
            // bindService and its connection callbacks, like the reply handler, run on the main
            // thread, so Connection's plain fields are touched from that thread.
            withContext(Dispatchers.Main.immediate) { connection.bind() }
            // Throws on timeout if the host never connects; failed() can end this wait earlier
            // with HOST_DIED.
            val host = withTimeout(10_000) { connection.ready.await() }
            check()
            val json = request.toJson()
            // The Bundle travels in a Binder transaction, whose buffer is limited, so JSON over
            // 128 KiB throws IllegalArgumentException before anything is sent.
            require(json.toByteArray().size <= 128 * 1024)
            host.send(Message.obtain(null, RenderHostProtocol.START).apply {
                // Replies are addressed back to this connection's handler.
                replyTo = connection.receiver
                data = Bundle().apply {
                    putString(RenderHostProtocol.JOB, request.jobId)
                    putString(RenderHostProtocol.REQUEST, json)
                    putParcelable(RenderHostProtocol.DESCRIPTOR, source)
                }
            })
            // Polls the caller's check while waiting so a cancelled export fails the pending result.
            supervisor = launch(Dispatchers.IO) {
                while (isActive && !connection.result.isCompleted) {
                    delay(100)
                    try { check() } catch (e: Exception) { connection.result.completeExceptionally(e); break }
                }
            }
            // Completed by a COMPLETE, FAILED or ABORTING reply, by failed(), or by the polling
            // loop.
            val output = connection.result.await()
            // If this throws, ownedResult stays false and finish closes the already-delivered
            // pixels.
            check()
            ownedResult = true
            output
        } finally {
            // NonCancellable lets cleanup's join, timed waits and main-thread switch still suspend
            // when render itself was cancelled.
            withContext(NonCancellable) {
                supervisor?.cancelAndJoin()
                connection.finish(ownedResult)
            }
        }
    }

    private inner class Connection(
        val id: String,
        val progress: (String, Float) -> Unit
    ) : ServiceConnection {
        val ready = CompletableDeferred<Messenger>()
        val result = CompletableDeferred<DescriptorRgba16Source>()
        /**
         * Marks that the host ended this job or the link was lost; finish sends CANCEL only while
         * it is open.
         */
        val terminated = CompletableDeferred<Unit>()
        val intent = Intent(context, RenderHostService::class.java)
        private var host: Messenger? = null
        private var binder: IBinder? = null
        private var bound = false
        private var pid = 0
        /**
         * Kept so finish can close the source when the caller never took it.
         */
        private var pixels: DescriptorRgba16Source? = null
        private val death = IBinder.DeathRecipient {
            failed("Render host exited; the current edits are preserved")
        }
        val receiver = Messenger(Handler(Looper.getMainLooper()) { message ->
            message.data.classLoader = ParcelFileDescriptor::class.java.classLoader
            val descriptor = message.data.getParcelable<ParcelFileDescriptor>(RenderHostProtocol.DESCRIPTOR)
            val jobId = message.data.getString(RenderHostProtocol.JOB)
            // Replies for any other job id, or with no id, are dropped, closing any descriptor
            // they carried so its file handle is not leaked.
            if (jobId != id) {
                descriptor?.close()
                return@Handler true
            }
            when (message.what) {
                RenderHostProtocol.STARTED -> {
                    pid = message.data.getInt("pid")
                    onHostStarted?.invoke(pid)
                }
                // Progress after the result is settled is ignored; a throwing progress callback
                // fails the render.
                RenderHostProtocol.PROGRESS -> if (!result.isCompleted) {
                    runCatching {
                        progress(
                            message.data.getString("stage").orEmpty(),
                            message.data.getFloat("percent")
                        )
                    }.onFailure { result.completeExceptionally(it) }
                }
                RenderHostProtocol.COMPLETE -> {
                    // Marking termination first means finish sends no CANCEL even if building the
                    // source fails below.
                    terminated.complete(Unit)
                    if (descriptor == null) {
                        result.completeExceptionally(SpkException("Missing host result"))
                    } else try {
                        DescriptorRgba16Source(
                            descriptor,
                            message.data.getInt("width"),
                            message.data.getInt("height")
                        ).also { pixels = it; if (!result.complete(it)) { pixels = null; it.close() } }
                    } catch (e: Exception) {
                        result.completeExceptionally(e)
                    }
                }
                RenderHostProtocol.FAILED -> {
                    descriptor?.close()
                    terminated.complete(Unit)
                    val errorMessage = message.data.getString("error") ?: "Render host failed"
                    // valueOf throws on a missing or unknown name, so those map to INTERNAL.
                    val code = runCatching {
                        ExportFailureCode.valueOf(message.data.getString("code").orEmpty())
                    }.getOrDefault(ExportFailureCode.INTERNAL)
                    result.completeExceptionally(ExportFailure(code, errorMessage))
                }
                // Fails the render as TIMEOUT but leaves terminated open, so finish still sends
                // CANCEL and waits for the host to finish.
                RenderHostProtocol.ABORTING -> {
                    descriptor?.close()
                    val errorMessage = message.data.getString("error")
                    result.completeExceptionally(ExportFailure(ExportFailureCode.TIMEOUT, errorMessage ?: "Render host timed out"))
                }
                else -> descriptor?.close()
            }
            true
        })

        fun bind() {
            RenderHostLease.checkHealthy()
            if (!RenderHostLease.active) context.startForegroundService(intent)
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            // Throws IllegalStateException when bindService returns false.
            check(bound) { "Cannot bind render host" }
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = service
            try {
                // Once linked, host process death calls failed(); a host already dead throws
                // RemoteException here.
                service.linkToDeath(death, 0)
                host = Messenger(service).also { ready.complete(it) }
            } catch (e: RemoteException) {
                failed("Render host connection failed")
            }
        }
        override fun onServiceDisconnected(name: ComponentName) = failed("Render host disconnected")
        override fun onBindingDied(name: ComponentName) = failed("Render host binding died")
        override fun onNullBinding(name: ComponentName) = failed("Render host unavailable")
        /**
         * Completes all three deferreds; on a second call they are already completed, so the first
         * reason stays.
         */
        private fun failed(message: String) {
            ExportFailure(ExportFailureCode.HOST_DIED, message).also { error ->
                ready.completeExceptionally(error)
                result.completeExceptionally(error)
                terminated.complete(Unit)
            }
        }

        suspend fun finish(ownedResult: Boolean) {
            // Cancelling an unowned result makes a late COMPLETE close its source through the
            // complete-returns-false path.
            if (!ownedResult) result.cancel()
            if (!terminated.isCompleted) {
                runCatching { host?.send(Message.obtain(null, RenderHostProtocol.CANCEL).apply {
                    data = Bundle().apply { putString(RenderHostProtocol.JOB, id) }
                }) }
                // Waits up to 8 seconds for COMPLETE, FAILED or a lost connection.
                val acknowledged = withTimeoutOrNull(8_000) { terminated.await(); true } == true
                // The host ignored the cancel request; kill its process unless it is our own.
                if (!acknowledged && pid > 0 && pid != Process.myPid()) {
                    Process.killProcess(pid)
                    // Gives the death notification up to 3 more seconds after the kill.
                    withTimeoutOrNull(3_000) { terminated.await() }
                }
            }
            if (!ownedResult) pixels?.close()
            withContext(Dispatchers.Main.immediate) {
                // Unlinking is allowed to fail, e.g. when the binder is already dead.
                binder?.runCatching { unlinkToDeath(death, 0) }
                if (bound) {
                    context.unbindService(this@Connection)
                    bound = false
                }
                // The service is stopped only while no RenderHostLease is active, matching how
                // bind started it.
                if (!RenderHostLease.active) context.stopService(intent)
            }
        }
    }
}
