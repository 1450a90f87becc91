package com.seldetix.android.engine

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import java.io.Closeable
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.json.JSONObject

/**
 * JNI binding for the Seldetix native engine.
 *
 * Engine failures surface as [SpkException]; a device-lost failure marks the
 * client so that the next open recreates the native engine.
 */
class EngineClient private constructor(
    // Native engine handle; replaced under sessionLifetime's write lock.
    private var enginePtr: Long,
    private val resourcesDir: String,
) : Closeable {
    private var sessionPtr: Long = 0L
    /**
     * Fair ordering lets a waiting writer, such as open or close, get in ahead of later readers.
     */
    private val sessionLifetime = ReentrantReadWriteLock(true)
    @Volatile private var deviceGeneration = 1L
    private var closed = false

    /** True after the current engine's device was lost; the next open recreates the engine. */
    @Volatile
    var isDeviceLost: Boolean = false
        private set

    fun getDeviceGeneration(): Long = deviceGeneration

    /** Marks the device as lost when the failure says so. */
    internal fun recordFailure(error: Throwable) {
        // This only ever sets the flag. prepareOpen is the only place that clears it, and only
        // after the engine is recreated.
        if (EngineFailure.isDeviceLost(error)) isDeviceLost = true
    }

    /** `nativeCapabilities` — the engine's capabilities JSON, verbatim. */
    @Throws(SpkException::class)
    fun capabilities(): String = withEngine {
        nativeCapabilities(enginePtr)
    }

    /** `nativeParamsSchema` — the engine's params schema JSON, verbatim. */
    @Throws(SpkException::class)
    fun paramsSchema(): String = withEngine {
        nativeParamsSchema(enginePtr)
    }

    /** Memory report JSON; after device loss a fixed `device_lost` report is returned instead. */
    fun memoryReport(): String {
        // After device loss this returns the fixed report without calling native code or throwing,
        // unlike withEngine.
        if (isDeviceLost) return "{\"device_lost\":true,\"device_generation\":$deviceGeneration}"
        return withEngine { nativeMemoryReport(enginePtr) }
    }

    @Throws(SpkException::class)
    fun printLutCatalog(): String = withEngine {
        nativePrintLutCatalog(enginePtr)
    }

    /** `nativeLastError` — the engine's last error message, verbatim. */
    @Throws(SpkException::class)
    fun lastError(): String {
        if (isDeviceLost) return "VK_ERROR_DEVICE_LOST"
        return withEngine { nativeLastError(enginePtr) }
    }

    /** `nativeWarmUp` — resolves the LUTs the given stocks name before rendering; returns the engine's JSON verbatim. */
    @Throws(SpkException::class)
    fun warmUp(filmStock: String, printStock: String): String = withEngine {
        nativeWarmUp(enginePtr, filmStock, printStock)
    }

    /** `nativeOpen` — opens a session from a float pixel buffer. Returns the session handle. */
    fun open(data: FloatArray, width: Int, height: Int, channels: Int, paramsJson: String? = null): Long {
        // Releases any previous session and recreates the engine if needed.
        prepareOpen()
        val openedSessionPtr = withEngine {
            nativeOpen(enginePtr, data, width, height, channels, paramsJson)
        }
        // The session opens outside the lock, and the handle is only published under the write
        // lock. cancel and progress read sessionPtr under the read lock, so they see either no
        // session or this one.
        sessionLifetime.write { sessionPtr = openedSessionPtr }
        return sessionPtr
    }

    /** `nativeOpenBitmap` — opens a session directly from a [Bitmap]. Returns the session handle. */
    fun openBitmap(bitmap: Bitmap, paramsJson: String): Long {
        prepareOpen()
        val openedSessionPtr = withEngine {
            nativeOpenBitmap(enginePtr, bitmap, paramsJson)
        }
        sessionLifetime.write { sessionPtr = openedSessionPtr }
        return sessionPtr
    }

    /**
     * `nativeOpenRaw` — opens a session from a [NativeRawImage].
     *
     * The image must still be open; a closed image is rejected before the
     * engine is touched. Returns the session handle.
     */
    fun openRaw(image: NativeRawImage, paramsJson: String): Long {
        // This check runs before prepareOpen, so a closed image leaves the current session open.
        if (image.handle == 0L) throw IllegalStateException("RAW image closed")
        prepareOpen()
        val openedSessionPtr = withEngine {
            nativeOpenRaw(enginePtr, image.handle, paramsJson)
        }
        sessionLifetime.write { sessionPtr = openedSessionPtr }
        return sessionPtr
    }

    // Renders the open session for export; the session stays open.
    @Throws(SpkException::class)
    fun renderForExport(): NativeRenderResult = requireSession { nativeRenderForExport(enginePtr, sessionPtr) }

    // Renders the open session for export once; the session is always closed afterwards.
    fun renderExportOnce(): NativeRenderResult {
        // The finally closes the session even when the render throws, so any retry needs a new
        // open.
        try {
            return requireSession {
                nativeRenderExportOnce(enginePtr, sessionPtr)
            }
        } finally {
            closeSession()
        }
    }

    /**
     * `nativeRenderExportResolved` — export render with the given film and
     * print noise seeds. The session is closed after every attempt.
     */
    @Throws(SpkException::class)
    internal fun renderExportResolved(filmSeed: Long, printSeed: Long): NativeRenderResult = try {
        requireSession {
            nativeRenderExportResolved(enginePtr, sessionPtr, filmSeed, printSeed)
        }
    } finally {
        closeSession()
    }

    fun closeSession() {
        sessionLifetime.write { releaseSessionLocked() }
    }

    private fun releaseSessionLocked() {
        val handle = sessionPtr
        // The field is cleared before the native release, so no later caller can see a released
        // handle, even if the release throws. A second call finds 0 and does nothing.
        if (handle != 0L) {
            sessionPtr = 0L
            nativeSessionRelease(handle)
        }
    }

    private fun prepareOpen() = sessionLifetime.write {
        check(!closed) { "engine closed" }
        // Release the active session before the engine may be recreated.
        releaseSessionLocked()
        // Recreate the engine after device loss or after it was parked.
        if (isDeviceLost || enginePtr == 0L) {
            val deadEnginePtr = enginePtr
            // The field is cleared before destroy and set again only after create succeeds. If
            // create fails, later calls stop at "engine not created" instead of using the
            // destroyed handle, and isDeviceLost stays true, so the next open tries recovery
            // again.
            enginePtr = 0L
            if (deadEnginePtr != 0L) nativeEngineDestroy(deadEnginePtr)
            val freshEnginePtr = nativeEngineCreate(resourcesDir)
            if (freshEnginePtr == 0L) error("spk_engine_create failed during device recovery")
            enginePtr = freshEnginePtr
            // This rises only when the engine is recreated. It starts at 1 and reads 2 after the
            // first recovery. memoryReport reports it after device loss.
            deviceGeneration += 1L
            isDeviceLost = false
        }
        check(enginePtr != 0L) { "engine not created" }
    }

    /** Destroys the native engine without closing the client; the next open recreates it. */
    internal fun park() = sessionLifetime.write {
        check(!closed) { "engine closed" }
        releaseSessionLocked()
        // After this, enginePtr is 0, so the next prepareOpen creates a new engine and increments
        // deviceGeneration, even though the device was not lost.
        val handle = enginePtr
        enginePtr = 0L
        if (handle != 0L) nativeEngineDestroy(handle)
    }

    /** `nativeSetParams` — apply a partial params delta; returns the engine's JSON. */
    @Throws(SpkException::class)
    fun setParams(deltaJson: String): String = requireSession { nativeSetParams(enginePtr, sessionPtr, deltaJson) }

    /**
     * Sends only the keys of a full params snapshot whose values differ from
     * the engine's current params. A snapshot that is not valid JSON is
     * passed to the engine unchanged.
     */
    fun setChangedParams(snapshotJson: String): String = requireSession {
        // Unparsable input goes to the engine as is, so the engine reports the error.
        val snapshot = runCatching { JSONObject(snapshotJson) }.getOrNull()
            ?: return@requireSession nativeSetParams(enginePtr, sessionPtr, snapshotJson)
        val current = JSONObject(nativeGetParams(enginePtr, sessionPtr))
        val changed = JSONObject()
        val keys = snapshot.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val sv = snapshot.get(k)
            val cv = current.opt(k)
            // Nested objects, arrays, nulls, mixed types and keys missing from the current params
            // never compare equal, so they are always sent. Keys that exist only in the current
            // params are never sent, so they are not removed.
            val same = when {
                // Numbers compare as doubles, so a snapshot value of 1 matches a current value of
                // 1.0 and is not sent.
                sv is Number && cv is Number -> sv.toDouble() == cv.toDouble()
                sv is String && cv is String -> sv == cv
                sv is Boolean && cv is Boolean -> sv == cv
                else -> false
            }
            if (!same) changed.put(k, sv)
        }
        // If nothing changed, this still sends the delta "{}".
        nativeSetParams(enginePtr, sessionPtr, changed.toString())
    }

    /** `nativeGetParams` — returns the session's current params JSON. */
    @Throws(SpkException::class)
    fun getParams(): String = requireSession { nativeGetParams(enginePtr, sessionPtr) }

    /** `nativeSolve` — solves the given target JSON against the session. */
    fun solve(target: String): String = requireSession { nativeSolve(enginePtr, sessionPtr, target) }

    /** `nativeSceneLatitude` — the scene latitude report JSON for the optional [requestJson]. */
    fun sceneLatitude(requestJson: String? = null): String = requireSession { nativeSceneLatitude(enginePtr, sessionPtr, requestJson) }

    /** `nativeOverscanGeometry` — the session's overscan geometry JSON. */
    @Throws(SpkException::class)
    fun overscanGeometry(): String = requireSession { nativeOverscanGeometry(enginePtr, sessionPtr) }

    /** `nativeRender` — renders the session at the given [tier]. */
    fun render(tier: String): SpkResult = requireSession { nativeRender(enginePtr, sessionPtr, tier) }

    /** `nativeRenderFull` — full render of the session at the given [tier]. */
    @Throws(SpkException::class)
    fun renderFull(tier: String): SpkResult = requireSession { nativeRenderFull(enginePtr, sessionPtr, tier) }

    /** `nativePreviewStockLut` — preview render with [printStock] in place of the session's print stock. */
    @Throws(SpkException::class)
    fun previewStockLut(printStock: String, tier: String): SpkResult =
        requireSession { nativePreviewStockLut(enginePtr, sessionPtr, printStock, tier) }

    /** `nativeExportDi` — renders the Digital Intermediate export; [printStock] optionally picks the print LUT. */
    @Throws(SpkException::class)
    fun exportDi(printStock: String? = null): SpkResult = requireSession { nativeExportDi(enginePtr, sessionPtr, printStock) }

    /** `nativeRenderDigitalIntermediate` — renders the session's Digital Intermediate. */
    fun renderDigitalIntermediate(): NativeRenderResult = requireSession { nativeRenderDigitalIntermediate(enginePtr, sessionPtr) }

    /** `nativeCancel` — requests cancellation of the render tagged [progressId]; null = the active render. */
    fun cancel(progressId: String? = null) {
        sessionLifetime.read {
            // This does nothing when there is no session or the device is lost. It takes only the
            // read lock, so it can run while a render on another thread is using the session. The
            // write lock keeps the session from being released during the call.
            if (!isDeviceLost && sessionPtr != 0L) nativeCancel(sessionPtr, progressId)
        }
    }

    /** `nativeProgress` — the latest progress JSON for [progressId]; null = the active job. */
    @Throws(SpkException::class)
    fun progress(progressId: String? = null): String = sessionLifetime.read {
        // This uses withEngine, not requireSession, so it also runs with no session open;
        // sessionPtr is then passed as 0.
        withEngine { nativeProgress(enginePtr, sessionPtr, progressId) }
    }

    /** `nativeProgress` for the active job, parsed into an [SpkProgress]. */
    fun progressSnapshot(): SpkProgress {
        val j = JSONObject(progress())
        return SpkProgress(
            progressId = j.optString("progress_id"),
            percent = j.optDouble("pct", 0.0).toFloat().coerceIn(0f, 100f),
            stage = j.optString("stage", "rendering"),
            done = j.optBoolean("done", false),
            cancelled = j.optBoolean("cancelled", false),
        )
    }

    /**
     * `nativeOutputTransform` — the engine's transform JSON from [srcCs] to
     * [dstCs], with optional gamut compression settings.
     */
    @Throws(SpkException::class)
    fun outputTransform(srcCs: String, dstCs: String, gamutCompressJson: String? = null): String = withEngine {
        nativeOutputTransform(enginePtr, srcCs, dstCs, gamutCompressJson)
    }

    override fun close() {
        sessionLifetime.write {
            // Once this is set, prepareOpen and park throw. A second close finds both handles at 0
            // and does nothing else.
            closed = true
            releaseSessionLocked()
            val handle = enginePtr
            if (handle != 0L) {
                enginePtr = 0L
                nativeEngineDestroy(handle)
            }
        }
    }

    /**
     * Only SpkException is inspected for device loss. IllegalStateException from the checks passes
     * through without marking anything.
     */
    private inline fun <T> withEngine(block: () -> T): T {
        if (isDeviceLost) throw SpkException("VK_ERROR_DEVICE_LOST: reopen the source to recreate the renderer")
        check(enginePtr != 0L) { "engine not created" }
        try {
            return block()
        } catch (error: SpkException) {
            recordFailure(error)
            throw error
        }
    }

    private inline fun <T> requireSession(block: () -> T): T {
        if (isDeviceLost) throw SpkException("VK_ERROR_DEVICE_LOST: reopen the source to recreate the renderer")
        check(enginePtr != 0L) { "engine not created" }
        try {
            // This check sits inside the try, but its IllegalStateException is not an
            // SpkException, so it is rethrown without being recorded.
            check(sessionPtr != 0L) { "no session open" }
            return block()
        } catch (error: SpkException) {
            recordFailure(error)
            throw error
        }
    }

    private external fun nativeCapabilities(enginePtr: Long): String

    private external fun nativeParamsSchema(enginePtr: Long): String

    private external fun nativeMemoryReport(enginePtr: Long): String

    private external fun nativePrintLutCatalog(enginePtr: Long): String

    private external fun nativeLastError(enginePtr: Long): String

    private external fun nativeWarmUp(enginePtr: Long, filmStock: String, printStock: String): String

    private external fun nativeOpen(enginePtr: Long, data: FloatArray, width: Int, height: Int, channels: Int, paramsJson: String?): Long

    private external fun nativeOpenBitmap(enginePtr: Long, bitmap: Bitmap, paramsJson: String): Long

    private external fun nativeOpenRaw(enginePtr: Long, nativeHandle: Long, paramsJson: String): Long

    private external fun nativeSetParams(enginePtr: Long, sessionPtr: Long, deltaJson: String): String

    private external fun nativeGetParams(enginePtr: Long, sessionPtr: Long): String

    private external fun nativeSolve(enginePtr: Long, sessionPtr: Long, targetJson: String): String

    private external fun nativeSceneLatitude(enginePtr: Long, sessionPtr: Long, requestJson: String?): String

    private external fun nativeOverscanGeometry(enginePtr: Long, sessionPtr: Long): String

    private external fun nativeRender(enginePtr: Long, sessionPtr: Long, tier: String): SpkResult

    private external fun nativeRenderFull(enginePtr: Long, sessionPtr: Long, tier: String): SpkResult

    private external fun nativePreviewStockLut(
        enginePtr: Long,
        sessionPtr: Long,
        printStock: String,
        tier: String,
    ): SpkResult

    private external fun nativeExportDi(enginePtr: Long, sessionPtr: Long, printStock: String?): SpkResult

    private external fun nativeRenderDigitalIntermediate(enginePtr: Long, sessionPtr: Long): NativeRenderResult

    private external fun nativeRenderForExport(enginePtr: Long, sessionPtr: Long): NativeRenderResult

    private external fun nativeRenderExportOnce(enginePtr: Long, sessionPtr: Long): NativeRenderResult

    private external fun nativeRenderExportResolved(enginePtr: Long, sessionPtr: Long, filmSeed: Long, printSeed: Long): NativeRenderResult

    private external fun nativeSessionRelease(sessionPtr: Long)

    private external fun nativeCancel(sessionPtr: Long, progressId: String?)

    private external fun nativeProgress(enginePtr: Long, sessionPtr: Long, progressId: String?): String

    private external fun nativeOutputTransform(
        enginePtr: Long,
        srcCs: String,
        dstCs: String,
        gamutCompressJson: String?,
    ): String

    private external fun nativeEngineDestroy(enginePtr: Long)

    companion object {
        private const val TAG = "EngineClient"

        init {
            // This runs on first use of the companion, before any external call.
            System.loadLibrary("seldetix")
        }

        @JvmStatic private external fun nativeBuildInfo(): String
        @JvmStatic private external fun nativeEngineCreate(resourcesDir: String): Long

        @Volatile private var preparedResources: String? = null
        private val resourcesLock = Any()

        /** Native build info with the Android binding's own tags appended. */
        fun buildInfo(): String = "${nativeBuildInfo()}; android-export=descriptor-windows-v2; material-catalog=1"

        /**
         * Prepares the engine resources from the app assets and creates the
         * native engine. Throws [IllegalStateException] if preparation or
         * engine creation fails.
         */
        fun create(context: Context): EngineClient {
            val res = prepareResources(context)
            val p = nativeEngineCreate(res)
            check(p != 0L) { "spk_engine_create failed" }
            Log.i(TAG, "engine created, resources=$res")
            return EngineClient(p, res)
        }

        // Copies the packaged engine assets once per process and removes
        // shader variants that are no longer packaged.
        private fun prepareResources(context: Context): String {
            val root = File(context.filesDir, "engine")
            val resources = File(root, "resources")
            val resourcesPath = resources.absolutePath
            // This fast path skips the lock once resources are prepared. It rechecks that the
            // directory still exists, so a deleted files directory is copied again.
            if (preparedResources == resourcesPath && resources.isDirectory) return resourcesPath

            synchronized(resourcesLock) {
                if (preparedResources == resourcesPath && resources.isDirectory) return resourcesPath

                // mkdirs returns false when the directory already exists, so an existing directory
                // is accepted.
                check(root.mkdirs() || root.isDirectory)
                context.assets.copyAssets("engine", root)

                val packagedShaders = context.assets.list("engine/resources/vulkan")?.toSet().orEmpty()
                resources.resolve("vulkan").listFiles()
                    .orEmpty()
                    .filter {
                        // Only .bounded.spv and .windowed.spv files missing from the packaged
                        // assets are removed. Other files in the directory are left in place.
                        it.isFile &&
                            (
                                it.name.endsWith(".bounded.spv") ||
                                    it.name.endsWith(".windowed.spv")
                            ) &&
                            it.name !in packagedShaders
                    }
                    .forEach { obsoleteShader ->
                        check(obsoleteShader.delete()) { "Cannot remove obsolete shader variant" }
                    }

                // This is set only after the copy and the cleanup succeed. Any failure above
                // leaves it unset, so the next create prepares again.
                preparedResources = resourcesPath
                return resourcesPath
            }
        }

        private fun AssetManager.copyAssets(path: String, destination: File) {
            list(path)?.forEach { name ->
                val childPath = if (path.isEmpty()) name else "$path/$name"
                val output = File(destination, name)
                val children = list(childPath)
                // AssetManager.list returns an empty array for a file, so a name with no children
                // is copied as a file.
                if (children.isNullOrEmpty()) {
                    // Write to a temporary file first so a partial copy is never installed.
                    open(childPath).use { input ->
                        output.parentFile?.mkdirs()
                        // The temporary file goes in the target directory so that renameTo stays
                        // on one filesystem.
                        val temporary = File.createTempFile(".asset-copy-", ".tmp", output.parentFile)
                        try {
                            temporary.outputStream().use { out -> input.copyTo(out) }
                            check(temporary.renameTo(output)) { "Cannot install engine asset: $childPath" }
                        } catch (error: Throwable) {
                            temporary.delete()
                            throw error
                        }
                        // After a successful rename the temporary file no longer exists, so this
                        // delete has nothing to remove.
                        temporary.delete()
                    }
                } else {
                    copyAssets(childPath, output)
                }
            }
        }
    }
}
