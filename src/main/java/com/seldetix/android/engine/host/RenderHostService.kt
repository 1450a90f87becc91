/*
 * Runs one export render at a time inside a foreground service that clients drive through
 * Messenger messages. A START message brings a source descriptor, a job id and a JSON request. On
 * the shared native executor the service checks the request, hashes the source, decodes and
 * renders it, and streams the result's rows into an ephemeral file whose read end goes back in
 * COMPLETE. The main-thread handler owns `active` and `bound`, and it posts PROGRESS every 150 ms.
 * The executor thread polls a shared cancel flag between steps. A wake lock is taken at start and
 * dropped when the job ends or when the service unbinds, times out or is destroyed.
 */
package com.seldetix.android.engine.host

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.seldetix.android.R
import com.seldetix.android.core.model.ExportFrameRequest
import com.seldetix.android.data.export.EphemeralExportFile
import com.seldetix.android.data.export.ExportSourceDecoder
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.EngineFailure
import com.seldetix.android.engine.ExportFailure
import com.seldetix.android.engine.ExportFailureCode
import com.seldetix.android.engine.RawDecoder
import com.seldetix.android.engine.SpkException
import com.seldetix.android.engine.StockCatalog
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

internal class RenderHostService : Service() {
    /**
     * Per-job state shared by the main-thread handler, the progress loop and the executor thread,
     * hence the volatile and atomic fields; `stage` holds one of the strings passed to `stage()`,
     * starting at "preparing".
     */
    private class Work(val id: String, val reply: Messenger) {
        /**
         * Set only inside the NativeSessionOwner.use block and cleared after it and in the
         * finally, so cancel paths can reach the engine only while it is in use.
         */
        @Volatile var engine: EngineClient? = null
        val cancelled = AtomicBoolean()
        @Volatile var stage = "preparing"
    }

    private val owner = NativeSessionOwner.executor
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var active: Work? = null
    /**
     * Read and written only on the main thread; it decides whether the end of a job also stops the
     * service.
     */
    private var bound = false
    private var cpuLock: PowerManager.WakeLock? = null
    /**
     * The handler runs on the main looper, so START, CANCEL and RELEASE_DEVICE are handled one at
     * a time against the same `active`; other `what` values are ignored but still reported as
     * handled.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        when (message.what) {
            // Start an export job
            RenderHostProtocol.START -> start(message)
            // Cancel the running job if the id matches
            RenderHostProtocol.CANCEL -> {
                val id = message.data.getString(RenderHostProtocol.JOB)
                // Only the job with a matching id is cancelled; a null id, a stale id or no active
                // job does nothing, so a late CANCEL cannot stop a newer job.
                active?.takeIf { it.id == id }?.also {
                    it.cancelled.set(true)
                    // Before the engine is assigned this is a no-op, and only the flag stops the
                    // job at its next checkCancelled.
                    it.engine?.cancel()
                }
            }
            // Release the native device and report back
            RenderHostProtocol.RELEASE_DEVICE -> {
                // Without replyTo there is nowhere to report, so the request is dropped.
                val reply = message.replyTo ?: return@Handler true
                val id = message.data.getString(RenderHostProtocol.JOB).orEmpty()
                // RELEASING is sent at once from the main thread, and RELEASED only after the
                // executor has run the release, carrying "error" just when it threw.
                send(reply, RenderHostProtocol.DEVICE_RELEASING, id) { it.putInt("pid", Process.myPid()) }
                owner.execute {
                    val error = runCatching {
                        NativeSessionOwner.releaseDevice()
                    }.exceptionOrNull()
                    send(reply, RenderHostProtocol.DEVICE_RELEASED, id) { bundle ->
                        error?.let { bundle.putString("error", it.message ?: "Device release failed") }
                    }
                }
            }
        }
        true
    })

    override fun onBind(intent: Intent): IBinder {
        bound = true
        return messenger.binder
    }

    /**
     * Losing the client cancels any running job, drops the wake lock and stops the service;
     * returning false asks for no onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        bound = false
        active?.let {
            it.cancelled.set(true)
            it.engine?.cancel()
        }
        releaseCpu()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reference counting is off, so the acquire here and the one in start() do not stack, and
        // a single release frees the lock; the timeout bounds the hold if no release happens.
        if (cpuLock == null) {
            cpuLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Theia:Export")
                .apply { setReferenceCounted(false) }
        }
        cpuLock?.acquire(3_600_000L)
        // Creating a channel that already exists does not make a second one, so this can run on
        // every start command.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                getString(R.string.export_host_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // The ongoing, low-importance notification shows indeterminate progress, and tapping it
        // brings MainActivity forward, with CLEAR_TOP and SINGLE_TOP reusing an existing instance.
        val notification = Notification.Builder(
            this,
            CHANNEL,
        )
            .setSmallIcon(R.drawable.ic_stat_export)
            .setContentTitle(getString(R.string.export_host_title))
            .setContentText(getString(R.string.export_host_working))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent()
                        .setClassName(
                            packageName,
                            "$packageName.MainActivity",
                        )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()
        // The foreground type depends on the SDK: media processing from VANILLA_ICE_CREAM, data
        // sync from Q, and no type on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            startForeground(
                NOTIFICATION,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        // Not sticky, because a killed host cannot resume a job without the client's descriptor.
        return START_NOT_STICKY
    }

    private fun start(message: Message) {
        cpuLock?.acquire(3_600_000L)
        // The class loader has to be set before the Bundle can unparcel a ParcelFileDescriptor.
        message.data.classLoader = ParcelFileDescriptor::class.java.classLoader
        // A START with no descriptor is dropped with no reply.
        val descriptor = message.data.getParcelable<ParcelFileDescriptor>(RenderHostProtocol.DESCRIPTOR) ?: return
        val reply = message.replyTo
        // Without a reply target the job cannot be reported, so the descriptor is closed and no
        // job starts.
        if (reply == null) {
            descriptor.close()
            return
        }
        val id = message.data.getString(RenderHostProtocol.JOB).orEmpty()
        val requestJson = message.data.getString(RenderHostProtocol.REQUEST).orEmpty()
        // Only one job runs at a time: a second START gets FAILED "busy" and its descriptor is
        // closed, and the running job is left untouched.
        if (active != null) {
            descriptor.close()
            send(reply, RenderHostProtocol.FAILED, id) { it.putString("error", "Render host busy") }
            return
        }
        val work = Work(id, reply)
        // `active` is set on the main thread before any executor work, so a CANCEL handled
        // afterwards finds this job.
        active = work
        send(reply, RenderHostProtocol.STARTED, id) { it.putInt("pid", Process.myPid()) }
        // The progress loop reports a percent only in the "rendering" stage, and a throwing
        // snapshot reads as 0; if a send fails, the client is taken as gone and the job is
        // cancelled.
        main.post(object : Runnable {
            override fun run() {
                // The identity check ends the loop once the finally has cleared `active` or
                // another job has replaced it.
                if (active !== work) return
                val percent = if (work.stage == "rendering") {
                    runCatching { work.engine?.progressSnapshot() }.getOrNull()?.percent ?: 0f
                } else {
                    0f
                }
                if (!send(reply, RenderHostProtocol.PROGRESS, id) {
                        it.putString("stage", work.stage)
                        it.putFloat("percent", percent)
                    }
                ) {
                    work.cancelled.set(true)
                    work.engine?.cancel()
                }
                main.postDelayed(this, 150)
            }
        })
        owner.execute {
            try {
                descriptor.use { exportSource ->
                    val started = SystemClock.elapsedRealtime()
                    try {
                        // Loading the catalog is timed, and the result is logged on success and on
                        // failure before rethrowing.
                        StockCatalog.load(this)
                    } catch (error: Throwable) {
                        // managed_bytes is the heap in use, total minus free.
                        val runtime = Runtime.getRuntime()
                        Log.i(
                            "SpkExport",
                            "stage=material_catalog elapsed_ms=${SystemClock.elapsedRealtime() - started} " +
                                "completed=false managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                                "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                        )
                        throw error
                    }
                    val runtime = Runtime.getRuntime()
                    Log.i(
                        "SpkExport",
                        "stage=material_catalog elapsed_ms=${SystemClock.elapsedRealtime() - started} " +
                            "completed=true managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                            "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                    )
                    val request = ExportFrameRequest.fromJson(requestJson)
                    // A mismatch throws IllegalArgumentException, which the catch below reports as
                    // the REQUEST code, as it does for the identity check.
                    require(request.jobId == id)
                    require(
                        request.decoderIdentity == RawDecoder.decoderIdentity &&
                            request.rendererIdentity == EngineClient.buildInfo(),
                    ) { "Renderer identity changed" }
                    // Verify the source still matches the hash the request was built for
                    val digest = MessageDigest.getInstance("SHA-256")
                    // The source is read again through its /proc/self/fd path, so closing this
                    // stream leaves the descriptor open for the later decodes, which open the same
                    // path.
                    File("/proc/self/fd/${exportSource.fd}").inputStream().use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            // Cancellation is checked once per 128 KiB chunk.
                            checkCancelled(work)
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Masking with 0xff keeps each byte at two lowercase hex digits: byte -1
                    // becomes "ff", not "ffffffff".
                    val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    require(hash == request.sourceHash) { "Export source changed" }
                    checkCancelled(work)
                    // The output file is closed in the finally whether or not COMPLETE was sent.
                    val output = EphemeralExportFile.create(this)
                    try {
                        // Kept outside the engine scope so the COMPLETE reply can report them
                        // after the engine is released.
                        var width = 0
                        var height = 0
                        NativeSessionOwner.use(this) { engine ->
                            work.engine = engine
                            stage(work, "decoding")
                            // Raw sources at full resolution get a reduced reference render to validate the result
                            val signature = if (request.raw && request.options.resolution == 0) {
                                val previewSource = File("/proc/self/fd/${exportSource.fd}")
                                val reference = Uri.fromFile(previewSource)
                                ExportSourceDecoder.open(
                                    this,
                                    engine,
                                    reference,
                                    true,
                                    request.edit.toParams(),
                                    request.options.copy(resolution = 640),
                                ) { checkCancelled(work) }
                                engine.renderExportResolved(
                                    request.realisation.film,
                                    request.realisation.print,
                                ).use { preview ->
                                    RenderAppearance.capture(preview) { checkCancelled(work) }
                                }
                            } else {
                                null
                            }
                            val uri = Uri.fromFile(
                                File("/proc/self/fd/${exportSource.fd}"),
                            )
                            ExportSourceDecoder.open(
                                this, engine, uri, request.raw, request.edit.toParams(), request.options,
                            ) { checkCancelled(work) }
                            checkCancelled(work)
                            // Switching to "rendering" is what lets the progress loop start asking
                            // the engine for a percent.
                            stage(work, "rendering")
                            val renderStarted = SystemClock.elapsedRealtime()
                            // The full render is timed and logged in the same format as the
                            // catalog stage, whether it succeeds or fails.
                            val rendered = try {
                                engine.renderExportResolved(
                                    request.realisation.film,
                                    request.realisation.print,
                                )
                            } catch (error: Throwable) {
                                val renderRuntime = Runtime.getRuntime()
                                Log.i(
                                    "SpkExport",
                                    "stage=host_render elapsed_ms=${SystemClock.elapsedRealtime() - renderStarted} " +
                                        "completed=false managed_bytes=" +
                                        "${renderRuntime.totalMemory() - renderRuntime.freeMemory()} " +
                                        "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                                )
                                throw error
                            }
                            val renderRuntime = Runtime.getRuntime()
                            Log.i(
                                "SpkExport",
                                "stage=host_render elapsed_ms=${SystemClock.elapsedRealtime() - renderStarted} " +
                                    "completed=true managed_bytes=" +
                                    "${renderRuntime.totalMemory() - renderRuntime.freeMemory()} " +
                                    "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
                            )
                            // `use` closes the render result after readback, even when the check
                            // or the readback throws.
                            rendered.use { result ->
                                signature?.let { expected ->
                                    val actual = RenderAppearance.capture(result) { checkCancelled(work) }
                                    // A signature mismatch becomes an ExportFailure, and the catch
                                    // keeps its INTERNAL code rather than reclassifying it.
                                    if (!RenderAppearance.compatible(expected, actual)) {
                                        throw ExportFailure(
                                            ExportFailureCode.INTERNAL,
                                            getString(R.string.export_corrupt_frame),
                                        )
                                    }
                                }
                                stage(work, "readback")
                                width = result.width
                                height = result.height
                                // Eight bytes per pixel, four shorts of two bytes each, counted in
                                // Long to avoid Int overflow: 6000x4000 needs 192,000,000 bytes,
                                // which must stay below the free cache space minus 67,108,864
                                // bytes.
                                val resultBytes = width.toLong() * height.toLong() * 8L
                                val available = cacheDir.usableSpace
                                // A failed check throws IllegalStateException; its message
                                // contains "space", so the failure is reported as STORAGE.
                                check(resultBytes < available - 64 * 1024 * 1024) {
                                    "Insufficient export result space"
                                }
                                ParcelFileDescriptor.AutoCloseOutputStream(output.writer).use { stream ->
                                    val rowsPerPass = minOf(32, height)
                                    val rows = ShortArray(width * rowsPerPass * 4)
                                    val bytes = ByteBuffer
                                        .allocate(width * rowsPerPass * 8)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                    var row = 0
                                    while (row < height) {
                                        checkCancelled(work)
                                        val count = minOf(rowsPerPass, height - row)
                                        result.readRows(row, count, rows)
                                        // clear() resets the position so the short view starts at
                                        // byte 0, and the view keeps the buffer's little-endian
                                        // order; only `count` rows' bytes are written out.
                                        bytes.clear()
                                        bytes.asShortBuffer().put(rows, 0, width * count * 4)
                                        stream.write(bytes.array(), 0, width * count * 8)
                                        row += count
                                    }
                                }
                            }
                            stage(work, "releasing")
                            Log.i("SpkExport", "host_memory ${engine.memoryReport()}")
                        }
                        // The engine is cleared once its scope has ended, so a later CANCEL does
                        // not call into an engine that has been released.
                        work.engine = null
                        // A cancel that arrives during readback or release still ends in FAILED
                        // with cancelled set, not COMPLETE.
                        checkCancelled(work)
                        send(reply, RenderHostProtocol.COMPLETE, id) {
                            it.putInt("width", width)
                            it.putInt("height", height)
                            it.putParcelable(RenderHostProtocol.DESCRIPTOR, output.reader)
                        }
                    } finally {
                        output.close()
                    }
                }
            } catch (error: Throwable) {
                // Only exceptions and OutOfMemoryError are reported; other errors are rethrown,
                // and the finally still runs.
                if (error !is Exception && error !is OutOfMemoryError) throw error
                send(reply, RenderHostProtocol.FAILED, id) {
                    // Cancellation is also recognised from the message text, such as
                    // checkCancelled's "render cancelled", and in the code choice below it
                    // outranks every other classification.
                    val cancelled = work.cancelled.get() ||
                        error.message.orEmpty().contains("cancel", ignoreCase = true)
                    it.putString(
                        "code",
                        when {
                            cancelled -> ExportFailureCode.CANCELLED
                            error is ExportFailure -> error.code
                            EngineFailure.isDeviceLost(error) -> ExportFailureCode.DEVICE_LOST
                            error is OutOfMemoryError -> ExportFailureCode.MEMORY
                            error is IOException -> ExportFailureCode.STORAGE
                            error.message.orEmpty().contains("space", ignoreCase = true) ->
                                ExportFailureCode.STORAGE
                            error is IllegalArgumentException -> ExportFailureCode.REQUEST
                            else -> ExportFailureCode.INTERNAL
                        }.name,
                    )
                    it.putString("error", error.message ?: error.javaClass.simpleName)
                    it.putBoolean("cancelled", cancelled)
                    it.putBoolean("device_lost", EngineFailure.isDeviceLost(error))
                }
            } finally {
                // Cleanup is posted to the main thread so that `active` and the wake lock change
                // on the same thread as the handler; the service stops here only if no client is
                // still bound.
                work.engine = null
                main.post {
                    if (active === work) {
                        active = null
                        cpuLock?.takeIf { it.isHeld }?.release()
                        if (!bound) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                    }
                }
            }
        }
    }

    /**
     * Thread interruption counts as cancellation too; the message contains "cancel", which the
     * failure classification matches.
     */
    private fun checkCancelled(work: Work) {
        if (work.cancelled.get() || Thread.currentThread().isInterrupted) {
            throw SpkException("render cancelled")
        }
    }

    /**
     * When the foreground time limit is reached the client gets ABORTING now, and the executor
     * sends FAILED once the cancellation surfaces; releaseCpu leaves `cpuLock` null, so start()'s
     * acquire does nothing until onStartCommand creates a new lock.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        active?.let {
            it.cancelled.set(true)
            it.engine?.cancel()
            send(it.reply, RenderHostProtocol.ABORTING, it.id) {
                it.putString("error", "Render host time limit reached")
            }
        }
        releaseCpu()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    override fun onDestroy() {
        active?.let {
            it.cancelled.set(true)
            it.engine?.cancel()
        }
        releaseCpu()
        // Removing all callbacks stops the progress loop and also drops any posted job cleanup.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Returns false instead of throwing when delivery fails, which callers take to mean the client
     * is gone; every message carries the job id.
     */
    private fun send(
        target: Messenger,
        what: Int,
        id: String,
        fill: (Bundle) -> Unit = {},
    ) = runCatching {
        target.send(
            Message.obtain(null, what).apply {
                data = Bundle().also {
                    it.putString(RenderHostProtocol.JOB, id)
                    fill(it)
                }
            },
        )
    }.isSuccess

    /**
     * Sends an immediate 0% PROGRESS for the new stage; a failed send only sets the flag, so the
     * job stops at its next checkCancelled and not inside an engine call.
     */
    private fun stage(work: Work, name: String) {
        work.stage = name
        if (!send(work.reply, RenderHostProtocol.PROGRESS, work.id) {
                it.putString("stage", name)
                it.putFloat("percent", 0f)
            }
        ) {
            work.cancelled.set(true)
        }
    }

    /**
     * Dropping the reference means the next onStartCommand builds a fresh lock.
     */
    private fun releaseCpu() {
        cpuLock?.takeIf { it.isHeld }?.release()
        cpuLock = null
    }

    private companion object {
        /**
         * The same channel id is used both to create the channel and to build the notification.
         */
        const val CHANNEL = "theia-export"
        const val NOTIFICATION = 106
    }
}
