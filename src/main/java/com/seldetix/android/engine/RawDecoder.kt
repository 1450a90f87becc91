/*
 * Detects camera RAW files and hands them to a native library for full decoding, export-size
 * decoding, camera matrix reading, previews and lens correction. Each Uri-based entry point goes
 * through withRawInput, which turns the Uri into a path the native code can open. That path is a
 * file Uri's own path, a regular descriptor at offset 0 exposed as /proc/self/fd/N, or a temporary
 * copy in the cache directory made by stageInput. The optional cancellation object is checked
 * before routing and before each copied chunk, and is also passed to the native calls. Each route
 * logs its name and elapsed time.
 */
package com.seldetix.android.engine

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** 相机 RAW 解码：原生解码 + 相机矩阵读取。 */
object RawDecoder {
    /**
     * Runs on first access to the object, so the library is loaded before any external function
     * below can be called.
     */
    init { System.loadLibrary("seldetix") }

    /**
     * Backs the lazy decoderIdentity property, so this native call happens only on its first
     * successful read.
     */
    private external fun nativeDecoderIdentity(): String

    /** 原生解码器标识。 */
    internal val decoderIdentity: String by lazy { nativeDecoderIdentity() }

    /** 按镜头配置校正畸变、暗角和横向色差。 */
    fun applyLensCorrection(rgb: FloatArray, width: Int, height: Int, profile: LensProfile): Boolean =
        nativeApplyLensCorrection(
            rgb, width, height, profile.distModel, profile.distTerms, profile.vigK, profile.tcaVr, profile.tcaVb)

    /** 按显示名扩展名判断是否 RAW 容器。 */
    fun isRaw(displayName: String?): Boolean {
        // A null name, or one with no dot, is not RAW. For "IMG_01.CR2", e is 6 and the suffix
        // "cr2" is looked up.
        val e = displayName?.lastIndexOf('.')?.takeIf { it >= 0 } ?: return false
        // Only the text after the last dot counts, so "x.dng.jpg" is not RAW; lowercasing makes
        // the match case-insensitive.
        return displayName.substring(e + 1).lowercase() in RAW_EXTENSIONS
    }

    // 对 .tif/.tiff 文件检查前 64 KiB 的 TIFF 头；首个 IFD 含 DNGVersion 标签时视为 RAW（DNG）。
    fun isRaw(context: Context, uri: Uri, displayName: String?): Boolean {
        // Known RAW extensions return at once without opening the Uri.
        if (isRaw(displayName)) return true
        // The Uri's last path segment is used only when the display name is null; a name without a
        // dot yields an empty extension.
        val extension = displayName?.substringAfterLast('.', "")?.lowercase()
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        // Only TIFF-named inputs are sniffed; any other extension, including an empty one, is
        // rejected here.
        if (extension !in setOf("tif", "tiff")) return false
        val prefix = ByteArray(TIFF_PREFIX_BYTES)
        // The loop is needed because one read may return fewer bytes than asked. A null stream
        // returns false from isRaw, and an exception while opening or reading counts as zero
        // bytes.
        val read = runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                var total = 0
                while (total < prefix.size) {
                    val next = stream.read(prefix, total, prefix.size - total)
                    if (next <= 0) break
                    total += next
                }
                total
            } ?: return false
        }.getOrDefault(0)
        // Eight bytes cover the TIFF header: the byte-order mark, the magic 42 and the first IFD
        // offset.
        if (read < 8) return false
        // Any out-of-range buffer access while parsing is caught and treated as not RAW.
        return runCatching {
            // "II" selects little-endian and "MM" big-endian; any other mark means the file is not
            // TIFF.
            val order = when {
                prefix[0] == 'I'.code.toByte() && prefix[1] == 'I'.code.toByte() ->
                    ByteOrder.LITTLE_ENDIAN
                prefix[0] == 'M'.code.toByte() && prefix[1] == 'M'.code.toByte() ->
                    ByteOrder.BIG_ENDIAN
                else -> return false
            }
            val data = ByteBuffer.wrap(prefix, 0, read).order(order)
            if ((data.getShort(2).toInt() and 0xffff) != 42) return false
            // The offset is read as unsigned 32-bit, so a large value fails the bound check below
            // rather than going negative.
            var ifd = data.getInt(4).toLong() and 0xffffffffL
            // The IFD must start inside the bytes read. Example: read 8 and offset 8 gives 10 > 8,
            // so the result is false.
            if (ifd + 2L > read) return false
            val entryCount = data.getShort(ifd.toInt()).toInt() and 0xffff
            ifd += 2L
            // Each entry is 12 bytes, with the tag in the first two. All entries must fit: an
            // offset of 8 puts entries at 10, so 20 entries need read ≥ 250.
            if (ifd + 12L * entryCount > read) return false
            // Only the first IFD is scanned, and a match returns true from isRaw directly.
            repeat(entryCount) { index ->
                if ((data.getShort((ifd + 12L * index).toInt()).toInt() and 0xffff) ==
                    DNG_VERSION_TAG
                ) return true
            }
            false
        }.getOrDefault(false)
    }

    /**
     * Passes halfSize and userMul straight to the native decoder; temporary copies use the
     * raw_input_ prefix.
     */
    fun decode(
        context: Context,
        uri: Uri,
        halfSize: Boolean,
        userMul: FloatArray? = null,
        cancellation: RawDecodeCancellation? = null,
    ): RawDecodeResult = withRawInput(context, uri, "raw_input_", cancellation) { path ->
        nativeDecodeRaw(path, halfSize, userMul, cancellation)
    }

    /**
     * Same routing as decode, but the native side takes maxLongEdge and returns a NativeRawImage.
     */
    fun decodeForExport(
        context: Context,
        uri: Uri,
        maxLongEdge: Int,
        userMul: FloatArray? = null,
        cancellation: RawDecodeCancellation? = null,
    ): NativeRawImage = withRawInput(context, uri, "raw_export_", cancellation) { path ->
        nativeDecodeForExport(path, maxLongEdge, userMul, cancellation)
    }

    /** 读取相机矩阵。 */
    fun readCameraMatrix(
        context: Context,
        uri: Uri,
        cancellation: RawDecodeCancellation? = null,
    ): FloatArray = withRawInput(context, uri, "raw_input_", cancellation, ::nativeReadCameraMatrix)

    /**
     * Shares the raw_preview_ copy prefix with displayPreview.
     */
    internal fun cameraPreview(
        context: Context,
        uri: Uri,
        cancellation: RawDecodeCancellation?,
    ): ByteArray = withRawInput(context, uri, "raw_preview_", cancellation) { path ->
        nativeCameraPreview(path, cancellation)
    }

    /**
     * maxLongEdge is passed to the native side as longEdge.
     */
    internal fun displayPreview(
        context: Context,
        uri: Uri,
        maxLongEdge: Int,
        cancellation: RawDecodeCancellation?,
    ): Bitmap = withRawInput(context, uri, "raw_preview_", cancellation) { path ->
        nativeDisplayPreview(path, maxLongEdge, cancellation)
    }

    // 可 seek 的常规文件描述符直接经 /proc/self/fd 读取；其他来源先复制到缓存临时文件。
    private fun <T> withRawInput(
        context: Context,
        uri: Uri,
        stagedPrefix: String,
        cancellation: RawDecodeCancellation?,
        decode: (String) -> T,
    ): T {
        // Timing starts before any copying, so logged times include staging.
        val decodeStart = SystemClock.elapsedRealtime()
        // A request that is already cancelled throws SpkException before anything is opened.
        checkCancellation(cancellation)
        // File Uris bypass the content resolver; one with no path throws.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val path = uri.path ?: throw SpkException("无法读取 RAW 文件")
            return decode(path).also { logDecode("file", decodeStart) }
        }
        // If opening a descriptor fails, this block is skipped and the stream fallback below runs.
        // Decoding happens inside use, so the descriptor stays open throughout.
        runCatching { context.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()?.use { descriptor ->
            val isRegular = runCatching {
                // Any fstat failure counts as not regular.
                OsConstants.S_ISREG(Os.fstat(descriptor.fileDescriptor).st_mode)
            }.getOrDefault(false)
            // Direct use needs a regular file whose current offset is 0; an lseek failure counts
            // as not seekable.
            val canSeek = isRegular && runCatching {
                Os.lseek(descriptor.fileDescriptor, 0, OsConstants.SEEK_CUR) == 0L
            }.getOrDefault(false)
            if (canSeek) {
                // The path names this process's open descriptor, so it is valid only while the
                // descriptor is open.
                return decode("/proc/self/fd/${descriptor.fd}")
                    .also { logDecode("descriptor", decodeStart) }
            }
            // Non-regular descriptors are copied by reading the descriptor itself.
            if (!isRegular) {
                return stageInput(
                    context,
                    stagedPrefix,
                    ParcelFileDescriptor.AutoCloseInputStream(descriptor),
                    cancellation,
                    decode,
                ).also { logDecode("staged", decodeStart) }
            }
        }
        // Reached when no descriptor could be opened, or for a regular file at a nonzero offset. A
        // null stream throws.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw SpkException("无法读取 RAW 文件")
        return stageInput(context, stagedPrefix, stream, cancellation, decode)
            .also { logDecode("staged", decodeStart) }
    }

    /**
     * Copies the input into a cache temp file in 64 KiB chunks and decodes that file. The finally
     * block deletes the file even on cancellation or decode failure, and use closes the input.
     */
    private fun <T> stageInput(
        context: Context,
        prefix: String,
        input: java.io.InputStream,
        cancellation: RawDecodeCancellation?,
        decode: (String) -> T,
    ): T = input.use { stream ->
        val file = File.createTempFile(prefix, ".raw", context.cacheDir)
        try {
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before every chunk, so a cancelled copy stops within one chunk.
                    checkCancellation(cancellation)
                    val read = stream.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
            // Runs after the output stream is closed, so the native side sees the complete file.
            decode(file.absolutePath)
        } finally {
            file.delete()
        }
    }

    /**
     * Logs under the SpkRaw tag with the route name and elapsed milliseconds.
     */
    private fun logDecode(path: String, start: Long) {
        Log.i("SpkRaw", "input=$path decode_ms=${SystemClock.elapsedRealtime() - start}")
    }

    private fun checkCancellation(cancellation: RawDecodeCancellation?) {
        // A null cancellation never cancels.
        if (cancellation?.isCancelled() == true) throw SpkException("RAW decode cancelled")
    }

    /**
     * Entries are lowercase to match isRaw's lowercased lookup; since dng is listed, .dng names
     * never need the header check.
     */
    private val RAW_EXTENSIONS = setOf(
        "cr2", "cr3", "nef", "nrw", "arw", "dng", "raf", "orf", "rw2", "pef",
        "srw", "rwl", "3fr", "erf", "mef", "mos", "raw", "x3f", "kdc", "dcr", "sr2")
    private const val DNG_VERSION_TAG = 0xC612
    /**
     * Caps the header bytes isRaw reads, so IFDs beyond this are not seen.
     */
    private const val TIFF_PREFIX_BYTES = 64 * 1024

    private external fun nativeReadCameraMatrix(
        path: String,
    ): FloatArray
    private external fun nativeApplyLensCorrection(
        rgb: FloatArray, w: Int, h: Int, distModel: String,
        distTerms: FloatArray, vigK: FloatArray, tcaVr: Float, tcaVb: Float,
    ): Boolean
    /**
     * Native entry points receive the resolved path, and the cancellation object is passed through
     * unchanged.
     */
    private external fun nativeDecodeRaw(
        path: String,
        halfSize: Boolean,
        userMul: FloatArray?,
        cancellation: RawDecodeCancellation?,
    ): RawDecodeResult
    private external fun nativeDecodeForExport(
        path: String,
        maxLongEdge: Int,
        userMul: FloatArray?,
        cancellation: RawDecodeCancellation?,
    ): NativeRawImage
    private external fun nativeCameraPreview(
        path: String,
        cancellation: RawDecodeCancellation?,
    ): ByteArray
    private external fun nativeDisplayPreview(
        path: String,
        longEdge: Int,
        cancellation: RawDecodeCancellation?,
    ): Bitmap
}
