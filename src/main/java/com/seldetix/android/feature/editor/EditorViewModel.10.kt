package com.seldetix.android.feature.editor

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import com.seldetix.android.core.color.DisplayP3Icc
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.export.ExportCoordinator
import com.seldetix.android.data.export.ExportMetadata
import com.seldetix.android.data.export.ExportPublisher
import com.seldetix.android.data.export.JpegRowWriter
import com.seldetix.android.data.export.PngRowWriter
import com.seldetix.android.data.export.Rgba16Bitmap
import com.seldetix.android.data.export.TiffWriter
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.NativeRenderResult
import com.seldetix.android.engine.Rgba16Source
import com.seldetix.android.engine.SpkResult
import java.io.File

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    /** 编辑源原始文件 EXIF；无可用源或 EXIF 时为 null。 */
    private var sourceExif: ExifInterface? = null

    /**
     * Volatile so a write on one thread is seen by the export thread that reads it.
     */
    @Volatile
    private var activeExportTask: ExportCoordinator.Task? = null

    @Volatile
    private var exportCancelRequested = false

    private fun saveBitmap(
        bitmap: Bitmap,
        suffix: String,
        options: ExportOptions,
        metadata: ExportMetadata = ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
    ): String {
        val png = options.format == "PNG"
        val ext = if (png) "png" else "jpg"
        val mime = if (png) "image/png" else "image/jpeg"
        val filename = "Theia_$suffix.$ext"
        val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // nanoTime keeps concurrent staging names apart inside the cache directory.
        val staging = File(app.cacheDir, "export_${System.nanoTime()}.$ext")
        try {
            staging.outputStream().use { out ->
                val compressed = bitmap.compress(format, options.jpegQuality.coerceIn(1, 100), out)
                // A false return from compress throws IllegalStateException; the finally still
                // deletes the staging file.
                check(compressed) { "图片编码失败" }
            }
            metadata.attach(staging, bitmap.width, bitmap.height)
            return publishExport(staging, filename, mime)
        } finally {
            // The staging copy is removed whether publishing succeeded or threw.
            staging.delete()
        }
    }

    /**
     * 原生结果按格式编码并发布：PNG、JPEG（行写入器可用时）与 TIFF 直接行流写出，
     * 其他情况先转换为 Bitmap 再编码；记录耗时与内存占用。
     */
    fun saveNativeResult(
        result: Rgba16Source,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
        metadata: ExportMetadata = ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
    ): String {
        // For example, a PNG export logs stage=encode_publish_PNG.
        val stage = "encode_publish_${options.format}"
        val start = SystemClock.elapsedRealtime()
        var completed = false
        try {
            val saved = encodeNativeResult(result, suffix, editParams, options, metadata)
            completed = true
            return saved
        } finally {
            val runtime = Runtime.getRuntime()
            Log.i(
                "SpkExport",
                "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - start} " +
                    "completed=$completed " +
                    "managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} " +
                    "native_bytes=${Debug.getNativeHeapAllocatedSize()}",
            )
        }
    }

    private fun encodeNativeResult(
        result: Rgba16Source,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
        metadata: ExportMetadata,
    ): String {
        if (options.format == "PNG") {
            return exportPublisher().write("Theia_$suffix.png", "image/png") { output ->
                PngRowWriter.write(result, grade(editParams), output, ::checkExportCancellation, metadata)
            }
        }
        // Without an available row writer, JPEG falls through to the Bitmap path below.
        if (options.format == "JPEG" && JpegRowWriter.available) {
            return exportPublisher().write("Theia_$suffix.jpg", "image/jpeg") { output ->
                JpegRowWriter.write(
                    app,
                    result,
                    grade(editParams),
                    options.jpegQuality,
                    output,
                    ::checkExportCancellation,
                    metadata,
                )
            }
        }
        if (options.format == "TIFF") {
            // Any colour space other than "Display P3" gets the sRGB profile, which may be null.
            val icc = when (options.colorSpace) {
                "Display P3" -> DisplayP3Icc.generate()
                else -> readSrgbIcc()
            }
            return exportPublisher().write("Theia_$suffix.tiff", "image/tiff") { output ->
                TiffWriter.writeNative(
                    result,
                    grade(editParams),
                    icc,
                    output,
                    ::checkExportCancellation,
                    metadata,
                )
            }
        }
        // Reached for formats without a row writer; the bitmap is recycled even if saving throws.
        val bitmap = Rgba16Bitmap.convert(result, grade(editParams), ::checkExportCancellation)
        return try {
            saveBitmap(bitmap, suffix, options, metadata)
        } finally {
            bitmap.recycle()
        }
    }

    private fun exportPublisher(): ExportPublisher = ExportPublisher(
        app,
        ::checkExportCancellation,
        onCommitted = {
            exportCancelRequested = false
            setExportCommitCompleted(true)
        },
    ).apply {
        // With no active task, these hooks do nothing.
        onPrepared = { output -> activeExportTask?.publishing(output) }
        onReadyToCommit = { activeExportTask?.verifySource() }
    }

    /** 将本地暂存文件分块复制到发布目标，每块写入前检查是否已取消。 */
    private fun publishExport(tmp: File, name: String, mime: String): String =
        exportPublisher().write(name, mime) { out ->
            tmp.inputStream().use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    // Checked before every 64 KiB block, so a cancel takes effect within one
                    // block.
                    checkExportCancellation()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
        }

    private fun saveResult(
        result: SpkResult,
        suffix: String,
        editParams: EditorParams = params,
        options: ExportOptions = captureExportOptions(),
    ): String = when (options.format) {
        "TIFF" -> saveTiff(result, suffix, editParams, options)
        else -> saveBitmap(convertToBitmap(result, editParams), suffix, options)
    }

    private fun saveTiff(
        result: SpkResult,
        suffix: String,
        editParams: EditorParams,
        options: ExportOptions,
    ): String {
        val grade = grade(editParams)
        val icc = when (options.colorSpace) {
            "Display P3" -> com.seldetix.android.core.color.DisplayP3Icc.generate()
            else -> readSrgbIcc()
        }
        return exportPublisher().write("Theia_$suffix.tiff", "image/tiff") { out ->
            TiffWriter.writeRgba16(
                result.rgba16,
                result.width,
                result.height,
                grade,
                icc,
                out,
                ::checkExportCancellation,
                ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
            )
        }
    }

    /** 保存 DI 版 TIFF：直接写出原生结果，不做调色、不嵌入 ICC。 */
    fun saveDiTiff(result: NativeRenderResult, suffix: String, options: ExportOptions): String {
        // Passes null grade and null ICC, so pixels are written as rendered.
        val filename = "Theia_DI_$suffix.tiff"
        return exportPublisher().write(filename, "image/tiff") { out ->
            TiffWriter.writeNative(
                result,
                null,
                null,
                out,
                ::checkExportCancellation,
                ExportMetadata.from(sourceExif, options.keepCapture, options.keepLocation),
            )
        }
    }

    /**
     * Any failure opening or reading the asset yields null rather than an exception.
     */
    private fun readSrgbIcc(): ByteArray? = try {
        app.assets.open("engine/resources/io/sRGB.icc").use { it.readBytes() }
    } catch (_: Exception) { null }

    fun queryDisplayName(uri: Uri): String? {
        return try {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst() && cursor.columnCount > 0) {
                    // The return leaves the function from inside use, which still closes the
                    // cursor; a missing row or null name falls through to lastPathSegment.
                    cursor.getString(0)?.let { return it }
                }
            }
            uri.lastPathSegment
        } catch (_: Exception) {
            uri.lastPathSegment
        }
    }

    /** 读取编辑源的 EXIF；需保留位置且已获媒体位置授权时，优先读取媒体库原始文件。 */
    private fun readExif(
        uri: Uri,
        keepLocation: Boolean = exportKeepLocation,
    ): ExifInterface? {
        // If the edit source cannot be resolved, no EXIF is read at all, not even from the given
        // uri.
        val canonical = runCatching { EditStore.editSourceUri(app, uri) }
            .getOrNull() ?: return null
        // The unredacted original is tried only on Android 10+, for MediaStore items, when
        // location is to be kept and ACCESS_MEDIA_LOCATION is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            keepLocation &&
            canonical.authority == MediaStore.AUTHORITY &&
            ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val originalExif = runCatching {
                app.contentResolver.openInputStream(
                    MediaStore.setRequireOriginal(canonical),
                )?.use(::ExifInterface)
            }.getOrNull()
            // Any failure on the original stream falls back to the plain stream, whose location
            // fields may be redacted.
            if (originalExif != null) return originalExif
        }
        return runCatching {
            app.contentResolver.openInputStream(canonical)?.use(::ExifInterface)
        }.getOrNull()
    }

}
