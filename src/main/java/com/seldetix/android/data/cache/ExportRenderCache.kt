/*
 * Caches rendered RGBA16 export results on disk, so an export repeated with the same source and
 * the same edits can reuse the earlier render. A caller first builds a Request through prepare or
 * prepareResolved. That step hashes the source bytes and the engine resources into a
 * RenderCacheIdentity key, or returns null when the edit or the source cannot be keyed. acquire
 * then looks up a lease for that key, and store writes a new render after checking again that the
 * source still hashes the same. A stamp made from the app build clears every entry when the build
 * changes. One shared instance holds the lazily created disk cache, the counters and the
 * remembered resources hash.
 */
package com.seldetix.android.data.cache

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.core.model.ExportRealisation
import com.seldetix.android.core.model.RenderCacheIdentity
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RawDecoder
import com.seldetix.android.engine.Rgba16Source
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * Disk cache of rendered RGBA16 export results, keyed by a hash of the source
 * bytes, the decoder and engine build, the engine resources and the edit
 * snapshot. The cache is best-effort: ordinary I/O or state failures are
 * treated as a miss.
 */
internal class ExportRenderCache private constructor(private val context: Context) {

    /**
     * sourceHash travels with the key so that store can confirm the source bytes have not changed
     * since the key was made.
     */
    data class Request(val key: String, val sourceHash: String)
    /**
     * Only prepareInternal counts bypasses, only acquire counts hits and misses, and only store
     * counts writes.
     */
    data class Stats(val hits: Long = 0, val misses: Long = 0, val writes: Long = 0, val bypasses: Long = 0)

    private val directory = File(context.cacheDir, "export-rgba16-v1")
    private val disk by lazy {
        RenderDiskCache(directory, MAX_BYTES, MAX_AGE_MILLIS)
    }
    private val buildStamp by lazy { buildIdentity() }
    private val generation by lazy { CacheGeneration(File(directory, "build-generation")) }

    /**
     * Reads need no lock because of the volatile field; writes go through updateStats.
     */
    @Volatile
    var stats: Stats = Stats()
    private set

    /**
     * The lock on the instance keeps two threads that increment at the same time from losing an
     * update.
     */
    private fun updateStats(change: (Stats) -> Stats) {
        synchronized(this) { stats = change(stats) }
    }

    /** Clears the cache after a build change, then trims it to budget. */
    fun maintain() {
        // Run the generation check before trimming, so the budget is applied to entries from the
        // current build.
        ensureGeneration()
        disk.trimToBudget()
    }

    private fun ensureGeneration() {
        generation.ensure(buildStamp) {
            // A changed build invalidates every cached render.
            disk.clear()
        }
    }

    fun clearDisposable() {
        disk.clear()
    }

    /**
     * No realisation is passed here, so any edit with grain or glare active always bypasses the
     * cache.
     */
    fun prepare(uri: Uri, params: EditorParams, options: ExportOptions, cancel: () -> Unit): Request? =
        prepareInternal(uri, params, options, realisation = null, cancel)

    fun prepareResolved(
        uri: Uri,
        params: EditorParams,
        options: ExportOptions,
        realisation: ExportRealisation,
        cancel: () -> Unit,
    ): Request? = prepareInternal(uri, params, options, realisation, cancel)

    private fun prepareInternal(
        uri: Uri,
        params: EditorParams,
        options: ExportOptions,
        realisation: ExportRealisation?,
        cancel: () -> Unit,
    ): Request? {
        // Edits whose output the key cannot describe bypass the cache.
        if ((params.grainActive || params.glareActive) && realisation == null ||
            params.dateImprintActive || params.overscanActive) {
            // Because && binds tighter than ||, an active date imprint or overscan bypasses even
            // when a realisation is given; grain or glare bypasses only when no realisation is
            // given.
            updateStats { it.copy(bypasses = it.bypasses + 1) }
            return null
        }
        // A failure to resolve the source gives null, which == true turns into false, so it counts
        // as a bypass.
        val isLocalSource = safe { EditStore.editSourceUri(context, uri) }?.let {
            // Only file sources and MediaStore rows are cached.
            it.scheme == ContentResolver.SCHEME_FILE || it.authority == MediaStore.AUTHORITY
        } == true
        if (!isLocalSource) {
            updateStats { it.copy(bypasses = it.bypasses + 1) }
            return null
        }
        // The generation check clears entries of an older build before a key is made.
        return safe {
            ensureGeneration()
            // A failed fingerprint yields a null Request without counting a bypass.
            val sourceHash = fingerprint(uri, cancel) ?: return@safe null
            // The resources hash is computed once and then reused; a null result is not stored, so
            // it is tried again on the next call.
            val resourcesHash = this.resourcesHash ?: resourcesFingerprint(cancel)
                ?.also { this.resourcesHash = it } ?: return@safe null
            val key = RenderCacheIdentity(
                sourceFingerprint = sourceHash,
                decoderVersion = RawDecoder.decoderIdentity,
                engineVersion = "${EngineClient.buildInfo()}|$buildStamp",
                resourcesFingerprint = resourcesHash,
                width = 0,
                height = 0,
                inputColorSpace = "decoded-by-source-v1",
                outputColorSpace = options.outputColorSpace,
                correctLens = options.correctLens,
                renderSeed = if ((params.grainActive || params.glareActive) && realisation != null) {
                    // The seed joins the key only when grain or glare is active; otherwise it
                    // stays 0, so a seed cannot split keys for edits that do not use it.
                    realisation.cacheSeed
                } else {
                    0L
                },
                edit = EditSnapshot.capture(params),
                requestedLongEdge = options.resolution,
            ).key
            Request(key, sourceHash)
        }
    }

    fun acquire(request: Request, cancel: () -> Unit): RenderDiskCache.Lease? {
        // Cancellation is checked before the lookup and again after it. If the second check
        // throws, the lease that was just acquired is closed, so it does not leak.
        cancel()
        val lease = safe { disk.acquire(request.key, cancel) }
        try {
            cancel()
        } catch (e: Throwable) {
            lease?.close()
            throw e
        }
        // A lookup that failed inside safe also counts as a miss.
        updateStats {
            if (lease == null) it.copy(misses = it.misses + 1) else it.copy(hits = it.hits + 1)
        }
        return lease
    }

    fun store(request: Request, uri: Uri, result: Rgba16Source, cancel: () -> Unit) {
        if (result.width > MAX_WIDTH) return
        // Eight bytes per pixel (four 16-bit channels) plus 68 bytes. For example, 6000×4000 gives
        // 192,000,068 bytes, which fits the 268,435,456-byte budget, while 8000×6000 gives
        // 384,000,068 bytes and is skipped.
        val payloadBytes = result.width.toLong() * result.height * 8L + 68L
        if (payloadBytes > MAX_BYTES) return
        safe {
            // Leave room for the temporary file plus a reserve of free storage.
            val available = context.cacheDir.usableSpace
            // For the 6000×4000 case this needs 192,000,068 × 2 + 268,435,456 = 652,435,592 free
            // bytes.
            val temporaryAndTrim = payloadBytes * 2L + RESERVE_BYTES
            if (available < temporaryAndTrim) return@safe
            // The source must still hash to the bytes the request was keyed by.
            if (fingerprint(uri, cancel) != request.sourceHash) return@safe
            if (disk.put(request.key, result, cancel)) {
                updateStats { it.copy(writes = it.writes + 1) }
            }
        }
        // A write that was skipped inside safe still reaches this cancellation check; the early
        // returns above do not.
        cancel()
    }

    private fun fingerprint(reference: Uri, cancel: () -> Unit): String? {
        val uri = EditStore.editSourceUri(context, reference)
        // A file source is hashed directly; a missing path or a path that is not a regular file
        // gives null.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path ?: return null).takeIf(File::isFile) ?: return null
            return FileInputStream(file).use { hash(it, cancel) }
        }
        // A content source is hashed through its descriptor only when it is a regular file whose
        // offset is 0.
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
        descriptor.use {
            val stat = Os.fstat(it.fileDescriptor)
            // Only regular files positioned at their start are hashed.
            if (!OsConstants.S_ISREG(stat.st_mode) || Os.lseek(it.fileDescriptor, 0, OsConstants.SEEK_CUR) != 0L) return null
            // The stream reads from a duplicate, so closing the stream leaves the original for its
            // own use block to close.
            val duplicate = ParcelFileDescriptor.dup(it.fileDescriptor)
            return ParcelFileDescriptor.AutoCloseInputStream(duplicate).use { stream -> hash(stream, cancel) }
        }
    }

    private fun resourcesFingerprint(cancel: () -> Unit): String? {
        // Hash the engine resource tree in a stable order, the bundled lens
        // profiles and the installed APK.
        val root = File(context.filesDir, "engine/resources").takeIf(File::isDirectory) ?: return null
        // Sorting by forward-slash relative path makes the digest independent of walk order and of
        // the platform separator.
        val files = root.walkTopDown().filter(File::isFile)
            .sortedBy { it.relativeTo(root).invariantSeparatorsPath }.toList()
        // An empty resource tree produces no hash, so prepare gives no Request.
        if (files.isEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        files.forEach { file ->
            cancel()
            // The path, a zero byte and then the hex hash of the file's content, so the boundary
            // between path and content is unambiguous.
            digest.update(file.relativeTo(root).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
            digest.update(0)
            digest.update(FileInputStream(file).use { hash(it, cancel) }.toByteArray(Charsets.US_ASCII))
        }
        digest.update(context.assets.open("engine/lens_profiles.json").use { hash(it, cancel) }.toByteArray(Charsets.US_ASCII))
        // Hashing the installed APK ties the key to the exact package, but only when this hash is
        // first computed.
        digest.update(FileInputStream(File(context.applicationInfo.sourceDir)).use { hash(it, cancel) }.toByteArray(Charsets.US_ASCII))
        return digest.digest().hex()
    }

    @Volatile private var resourcesHash: String? = null

    /**
     * Returns "lastUpdateTime:version"; longVersionCode is read from API 28 onward, and the
     * deprecated int code is used on earlier versions.
     */
    private fun buildIdentity(): String {
        val information = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            information.longVersionCode
        } else {
            @Suppress("DEPRECATION") information.versionCode.toLong()
        }
        return "${information.lastUpdateTime}:$version"
    }

    /**
     * Reads 64 KiB at a time, checks cancellation before each read and again after end of stream,
     * and returns the SHA-256 digest as 64 lowercase hex characters.
     */
    private fun hash(input: InputStream, cancel: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        while (true) {
            cancel()
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
        cancel()
        return digest.digest().hex()
    }

    /**
     * Masking to unsigned keeps each byte to two digits, so -1 prints as "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Cancellation is always rethrown; I/O, security, errno, illegal-state and out-of-memory
     * failures become null, and any other exception propagates.
     */
    private inline fun <T> safe(action: () -> T): T? = try {
        action()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: IOException) {
        Log.w("SpkCache", "Cache I/O unavailable")
        null
    } catch (_: SecurityException) {
        null
    } catch (_: ErrnoException) {
        null
    } catch (_: IllegalStateException) {
        Log.w("SpkCache", "Cache state unavailable")
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    companion object {
        /**
         * This budget also caps a single entry in store.
         */
        private const val MAX_BYTES = 256L * 1024 * 1024
        private const val RESERVE_BYTES = 256L * 1024 * 1024
        private const val MAX_WIDTH = 131_072
        private const val MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1_000

        @Volatile private var instance: ExportRenderCache? = null
        /**
         * Double-checked locking creates one instance per process and keeps only the application
         * context.
         */
        fun get(context: Context): ExportRenderCache = instance ?: synchronized(this) {
            instance ?: ExportRenderCache(context.applicationContext).also { instance = it }
        }
    }
}
