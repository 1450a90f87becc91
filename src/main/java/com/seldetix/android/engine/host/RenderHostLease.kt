/*
 * Starts the render host service in the foreground and binds it for as long as a lease stays open.
 * Companion state shared by all leases counts the open ones and records whether any of them saw
 * the host disconnect. begin checks that flag, then starts, binds and counts a lease, and close
 * uncounts and unbinds it. releaseDevice asks the bound host to release its device and waits for
 * the matching reply. If no good reply comes, it kills the process the host reported and waits for
 * its binder to die.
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
import android.os.Process
import android.os.RemoteException
import com.seldetix.android.engine.ExportFailure
import com.seldetix.android.engine.ExportFailureCode
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the render host service started in the foreground and bound while the
 * lease is open.
 */
internal class RenderHostLease private constructor(
    private val context: Context,
) : Closeable, ServiceConnection {
    private val open = AtomicBoolean(true)
    private var bound = false
    private val intent = Intent(context, RenderHostService::class.java)
    /**
     * Completed once with the host's Messenger on connect; releaseDevice waits up to 10 s for it.
     */
    private val ready = CompletableDeferred<Messenger>()

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        ready.complete(Messenger(binder))
    }

    override fun onServiceDisconnected(name: ComponentName) = disconnected()

    override fun onBindingDied(name: ComponentName) = disconnected()

    override fun onNullBinding(name: ComponentName) = disconnected()

    /**
     * Disconnects after close are ignored; otherwise the shared flag is raised and checkHealthy
     * rejects new leases until every lease has closed.
     */
    private fun disconnected() {
        if (!open.get()) return
        synchronized(lock) { failed = true }
    }

    /**
     * Asks the host to release its render device; if it does not confirm in time,
     * the host process is killed and awaited instead.
     */
    suspend fun releaseDevice() {
        if (synchronized(lock) { failed }) return
        val messenger = withTimeout(10_000) { ready.await() }
        if (!messenger.binder.isBinderAlive) return
        // A random job id tags the request, so replies for other jobs reaching this handler are
        // ignored.
        val job = UUID.randomUUID().toString()
        val released = CompletableDeferred<Boolean>()
        // Set from DEVICE_RELEASING to the host's pid; stays 0 if that message never arrives.
        val pid = AtomicInteger()
        val reply = Messenger(
            Handler(Looper.getMainLooper()) { message ->
                if (message.data.getString(RenderHostProtocol.JOB) == job) {
                    when (message.what) {
                        RenderHostProtocol.DEVICE_RELEASING ->
                            pid.set(message.data.getInt("pid"))
                        RenderHostProtocol.DEVICE_RELEASED ->
                            released.complete(message.data.getString("error") == null)
                    }
                }
                true
            },
        )
        try {
            messenger.send(
                Message.obtain(null, RenderHostProtocol.RELEASE_DEVICE).apply {
                    replyTo = reply
                    data = Bundle().apply { putString(RenderHostProtocol.JOB, job) }
                },
            )
        } catch (failure: RemoteException) {
            // A send failure on a dead binder means the host is already gone and there is nothing
            // to release; on a live binder it is rethrown.
            if (messenger.binder.isBinderAlive) throw failure
            return
        }
        // Only a true reply within 8 s returns here; an error reply or a timeout falls through to
        // the kill path.
        if (withTimeoutOrNull(8_000) { released.await() } == true) return
        if (!messenger.binder.isBinderAlive) return
        val target = pid.get()
        // With no reported pid, or a pid equal to this process, the kill is refused and a timeout
        // failure is thrown instead.
        if (target <= 0 || target == Process.myPid()) {
            throw ExportFailure(
                ExportFailureCode.TIMEOUT,
                "Render device did not release; preview retained",
            )
        }
        Process.killProcess(target)
        val exited = withTimeoutOrNull(3_000) {
            // Binder liveness is polled every 25 ms, so the exit is confirmed within 3 s or a
            // timeout failure follows.
            while (messenger.binder.isBinderAlive) delay(25)
            true
        }
        if (exited != true) {
            throw ExportFailure(
                ExportFailureCode.TIMEOUT,
                "Render device did not release; preview retained",
            )
        }
    }

    override fun close() {
        // compareAndSet lets only the first close run, so count drops once per lease.
        if (!open.compareAndSet(true, false)) return
        // The last lease to close clears the flag, so a disconnect only blocks new leases while
        // others are still open.
        synchronized(lock) {
            count--
            if (count == 0) failed = false
        }
        if (bound) {
            context.unbindService(this)
            bound = false
        }
    }

    companion object {
        private val lock = Any()
        private var count = 0
        private var failed = false

        val active: Boolean
            get() = synchronized(lock) { count > 0 }

        fun checkHealthy() {
            synchronized(lock) {
                // Same reset as in close: with no open leases, an earlier disconnect is forgotten.
                if (count == 0) failed = false
                if (failed) {
                    throw ExportFailure(
                        ExportFailureCode.HOST_DIED,
                        "Render host disconnected; retry the export",
                    )
                }
            }
        }

        fun begin(context: Context): RenderHostLease {
            checkHealthy()
            val lease = RenderHostLease(context.applicationContext)
            try {
                lease.context.startForegroundService(lease.intent)
                lease.bound =
                    lease.context.bindService(
                        lease.intent,
                        lease,
                        Context.BIND_AUTO_CREATE,
                    )
                // A false result from bindService becomes an IllegalStateException and goes
                // through the cleanup below.
                check(lease.bound) { "Cannot retain render host" }
                // Counted only after a successful bind, so the catch path never needs to
                // decrement.
                synchronized(lock) { count++ }
                return lease
            } catch (failure: Throwable) {
                lease.open.set(false)
                if (lease.bound) lease.context.unbindService(lease)
                // The service is stopped only when no other lease is counted, so it keeps running
                // for them.
                if (!active) lease.context.stopService(lease.intent)
                throw failure
            }
        }
    }
}
