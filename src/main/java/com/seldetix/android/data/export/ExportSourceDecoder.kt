/*
 * Opens one export source in the engine session: a RAW file goes through RawDecoder and a regular
 * image is decoded into a size-limited sRGB Bitmap. Any previous engine session is closed first.
 * For RAW, custom white-balance multipliers come from the camera matrix, lens correction and
 * resizing follow, and then the image is handed to engine.openRaw. Decoded sources are closed or
 * recycled in finally blocks, so they are released whether the engine accepts them or throws. Slow
 * stages are wrapped in measureNativeStage, so each one logs its timing and heap use.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.engine.CameraWhiteBalance
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.LensProfileStore
import com.seldetix.android.engine.RawDecodeCancellation
import com.seldetix.android.engine.RawDecoder
import kotlin.math.max
import kotlin.math.roundToInt

object ExportSourceDecoder {
    fun open(
        context: Context,
        engine: EngineClient,
        source: Uri,
        raw: Boolean,
        params: EditorParams,
        options: ExportOptions,
        check: () -> Unit,
    ) {
        // Closed before any decoding starts, so a cancelled or failed decode leaves no earlier
        // session open.
        engine.closeSession()
        val limit = options.resolution
        if (raw) {
            // check() returns Unit, so it can only stop the native decode by throwing; when it
            // returns normally, the callback reports false.
            val nativeCheck = RawDecodeCancellation { check();false }
            // The matrix is read only for custom white balance; without it, the first decode runs
            // with null multipliers.
            val cameraXyz = if (params.cameraWbCustom) RawDecoder.readCameraMatrix(context, source, nativeCheck) else null
            var image = measureNativeStage("raw_decode") {
                RawDecoder.decodeForExport(context, source, limit, multipliers(params, cameraXyz), nativeCheck)
            }
            try {
                // The camera matrix was unavailable up front, so decode again with the image's own matrix.
                if (params.cameraWbCustom && cameraXyz == null) {
                    // If the decoded image carries a usable matrix, the first image is closed and
                    // replaced by a second decode; otherwise the first image is kept.
                    multipliers(params, image.camXyz)?.let {
                        image.close()
                        image = RawDecoder.decodeForExport(context, source, limit, it, nativeCheck)
                    }
                }
                // Profiles are loaded even when lens correction is off.
                LensProfileStore.load(context)
                if (options.correctLens) {
                    // With no profile for this make, lens and focal length, the image is left
                    // uncorrected.
                    LensProfileStore.match(image.make, image.lens, image.focal)?.let {
                        measureNativeStage("raw_lens_correction") { image.correctLens(it) }
                    }
                }
                // Resizing runs after lens correction, so the correction works on the
                // full-resolution data.
                image.resize(limit)
                check()
                measureNativeStage("engine_input") {
                    // Only the RAW path passes the extra "ProPhoto RGB" argument to openJson.
                    engine.openRaw(
                        image,
                        params.openJson(
                            image.width,
                            image.height,
                            options.outputColorSpace,
                            "ProPhoto RGB",
                        ),
                    )
                }
            } finally {
                // Because image is a var, this closes whichever decode is current, including the
                // second one.
                image.close()
            }
            return
        }
        val bitmap = measureNativeStage("image_decode") {
            bitmap(context, source, limit)
        }
        try {
            check()
            engine.openBitmap(bitmap, params.openJson(bitmap.width, bitmap.height, options.outputColorSpace))
        } finally {
            // The bitmap is recycled as soon as openBitmap returns or throws, so it is not kept
            // past this call.
            bitmap.recycle()
        }
    }

    /**
     * Returns a new 4-element array only when custom white balance is on, a matrix exists and
     * multipliersFor reports success; otherwise it returns null.
     */
    private fun multipliers(params: EditorParams, cameraXyz: FloatArray?): FloatArray? {
        if (!params.cameraWbCustom || cameraXyz == null) return null
        return FloatArray(4).takeIf { out ->
            CameraWhiteBalance.multipliersFor(cameraXyz, params.cameraWbKelvin, params.cameraWbTint, out)
        }
    }

    // Logs duration and memory use of an export stage, whether it completes or fails.
    private inline fun <T> measureNativeStage(stage: String, block: () -> T): T {
        val started = SystemClock.elapsedRealtime()
        val result = try {
            block()
        } catch (failure: Throwable) {
            logStage(stage, started, false)
            // The original throwable is rethrown unchanged after logging, so callers still see
            // cancellation and decode errors.
            throw failure
        }
        logStage(stage, started, true)
        return result
    }

    private fun logStage(stage: String, started: Long, completed: Boolean) {
        // Managed bytes are the heap in use, which is total minus free memory.
        val runtime = Runtime.getRuntime()
        Log.i(
            "SpkExport",
            "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - started} completed=$completed" +
                " managed_bytes=${runtime.totalMemory() - runtime.freeMemory()}" +
                " native_bytes=${Debug.getNativeHeapAllocatedSize()}",
        )
    }

    /**
     * Returns an sRGB bitmap whose long edge is at most size.
     */
    @Suppress("DEPRECATION")
    fun bitmap(context: Context, uri: Uri, size: Int): Bitmap {
        // A size of 0 means no limit.
        val limit = if (size == 0) Int.MAX_VALUE else size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                val longEdge = max(info.size.width, info.size.height)
                if (longEdge > limit) {
                    // Example: a 6000x4000 source with a limit of 2048 gives a scale of about
                    // 0.341, so the target is 2048x1365.
                    val scale = limit.toDouble() / longEdge
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // This picks the largest power of two that keeps the long edge at or above the limit.
        // Example: a 6000 px edge with a limit of 2048 gives 3000 ≥ 2048, so sample becomes 2, and
        // then 1500 < 2048 stops the loop. Exact scaling happens later. With no limit, sample
        // stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }
        val decoded = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("Cannot decode export image")
        // EXIF is read from a third, separate stream because the earlier streams have already been
        // consumed.
        val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
        val matrix = Matrix()
        when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90° rotation followed by a horizontal mirror. Transverse uses 270° in
            // the same way.
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setRotate(90f).also { matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setRotate(270f).also { matrix.postScale(-1f, 1f) }
        }
        val oriented = if (matrix.isIdentity) decoded else {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { if (it !== decoded) decoded.recycle() }
        }
        // The limit is checked after orientation, so rotated dimensions are the ones compared.
        val longEdge = max(oriented.width, oriented.height)
        if (longEdge <= limit) return oriented
        val scale = limit.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            oriented,
            (oriented.width * scale).roundToInt().coerceAtLeast(1),
            (oriented.height * scale).roundToInt().coerceAtLeast(1),
            true,
        ).also { scaled -> if (scaled !== oriented) oriented.recycle() }
    }
}
