package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.engine.RawDecodeResult
import com.seldetix.android.engine.SpkResult
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EditorViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var cameraWbJob: Job? = null

    /**
     * Volatile so work on other threads sees the flag without locking.
     */
    @Volatile
    private var cleared = false
    private var renderJob: Job? = null
    private var renderRequest = 0L
    private var smartApplyJob: Job? = null
    private var smartQueueJob: Job? = null
    private var wbJob: Job? = null
    private val galleryPreviewJobs: MutableMap<Uri, Job> = mutableMapOf()

    // Single-threaded dispatcher for engine work.
    private val engineDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    private fun decodeSampled(
        uri: Uri,
        maxLongEdge: Int,
        preserveColorSpace: Boolean = false,
    ): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(app.contentResolver, uri)
            // ImageDecoder applies EXIF orientation itself, so this path returns before the manual
            // rotation below.
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                if (!preserveColorSpace) {
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                }
                val originalLongEdge = maxOf(info.size.width, info.size.height)
                if (originalLongEdge > maxLongEdge) {
                    // Example: 4000×3000 with a 2000 limit gives a ratio of 0.5 and a 2000×1500
                    // target, with each side kept at least 1.
                    val ratio = maxLongEdge.toDouble() / originalLongEdge.toDouble()
                    decoder.setTargetSize(
                        (info.size.width * ratio).roundToInt().coerceAtLeast(1),
                        (info.size.height * ratio).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        var sampleSize = 1
        // Doubles the sample size only while the next halving still leaves the long edge at or
        // above the limit, so the result never drops below it. Example: a 6000 px long edge with a
        // 1600 limit stops at 2 and gives 3000, which the caller may scale further.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxLongEdge) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
            if (!preserveColorSpace) {
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            }
        }
        val decoded = app.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: throw IllegalArgumentException("无法解码此图片，请选择有效的 JPEG、PNG、WebP 或支持的 RAW 文件")
        // 按 EXIF 方向对完整解码结果做旋转/镜像。
        val orientation = readExif(uri)?.getAttributeInt(
            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL,
        ) ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        when (orientation) {
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                matrix.setScale(-1f, 1f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.setRotate(180f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                matrix.setScale(1f, -1f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a 90° rotation followed by a horizontal mirror; transverse below
                // uses 270° the same way.
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.setRotate(90f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.setRotate(270f)
        }
        return if (matrix.isIdentity) {
            decoded
        } else {
            // Filtering is on because the matrix can include mirroring as well as rotation.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
    }

    /** 解码导出用 sRGB 位图；maxLongEdge 为 0 表示不限制长边。 */
    fun decodeBitmapForExport(uri: Uri, maxLongEdge: Int): Bitmap {
        // Int.MAX_VALUE means decodeSampled never shrinks the image, so 0 keeps the full size.
        val requested = if (maxLongEdge == 0) Int.MAX_VALUE else maxLongEdge
        val decoded = decodeSampled(uri, requested)
        val decodedLongEdge = maxOf(decoded.width, decoded.height)
        // Returns the same bitmap, not a copy, when no exact scaling is needed.
        if (maxLongEdge == 0 || decodedLongEdge <= maxLongEdge) return decoded

        // The BitmapFactory path samples by powers of two, so the long edge can still
        // exceed the requested limit; scale it down to the exact size.
        val ratio = maxLongEdge.toFloat() / decodedLongEdge.toFloat()
        return Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * ratio).roundToInt().coerceAtLeast(1),
            (decoded.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * Bilinearly downsizes linear ProPhoto RAW data so its long edge fits [maxLongEdge];
     * 0 keeps the original size. The camera metadata is carried over unchanged.
     */
    private fun resizeRaw(raw: RawDecodeResult, maxLongEdge: Int): RawDecodeResult {
        val inputLongEdge = maxOf(raw.width, raw.height)
        // Returns the input itself, not a copy, when no resize is needed.
        if (maxLongEdge == 0 || inputLongEdge <= maxLongEdge) return raw
        val ratio = maxLongEdge.toDouble() / inputLongEdge.toDouble()
        val width = (raw.width * ratio).roundToInt().coerceAtLeast(1)
        val height = (raw.height * ratio).roundToInt().coerceAtLeast(1)
        // Three interleaved floats per pixel, in the same order as linearProPhoto.
        val output = FloatArray(width * height * 3)
        for (y in 0 until height) {
            // Maps output pixel centres to source pixel centres and clamps to the edge rows.
            // Example: 4000 source rows into 1000 gives 0.5 × 4 − 0.5 = 1.5 for row 0.
            val sourceY = ((y + 0.5) * raw.height / height - 0.5).coerceIn(0.0, (raw.height - 1).toDouble())
            val y0 = sourceY.toInt()
            // On the last source row the lower neighbour is the row itself, so the index stays in
            // bounds.
            val y1 = (y0 + 1).coerceAtMost(raw.height - 1)
            val fy = sourceY - y0
            for (x in 0 until width) {
                val sourceX = ((x + 0.5) * raw.width / width - 0.5).coerceIn(0.0, (raw.width - 1).toDouble())
                val x0 = sourceX.toInt()
                val x1 = (x0 + 1).coerceAtMost(raw.width - 1)
                val fx = sourceX - x0
                val outBase = (y * width + x) * 3
                for (c in 0 until 3) {
                    val topLeft = raw.linearProPhoto[(y0 * raw.width + x0) * 3 + c]
                    val topRight = raw.linearProPhoto[(y0 * raw.width + x1) * 3 + c]
                    val bottomLeft = raw.linearProPhoto[(y1 * raw.width + x0) * 3 + c]
                    val bottomRight = raw.linearProPhoto[(y1 * raw.width + x1) * 3 + c]
                    val top = topLeft * (1.0 - fx) + topRight * fx
                    val bottom = bottomLeft * (1.0 - fx) + bottomRight * fx
                    output[outBase + c] = (top * (1.0 - fy) + bottom * fy).toFloat()
                }
            }
        }
        return RawDecodeResult(
            width = width,
            height = height,
            linearProPhoto = output,
            make = raw.make,
            model = raw.model,
            lens = raw.lens,
            focal = raw.focal,
            camMul = raw.camMul,
            camXyz = raw.camXyz,
        )
    }

    /** 取消后台任务、回收内存位图，并在引擎调度器上释放引擎。 */
    override fun onCleared() {
        smartQueueJob?.cancel()
        smartApplyJob?.cancel()
        cleared = true
        invalidatePhotoWork()
        galleryPreviewJobs.values.forEach(Job::cancel)
        galleryPreviewJobs.clear()
        (
            thumbnails.values + developedPreviews.values + galleryPreviews.values +
                viewingPhotos.map(Pair<String, Bitmap>::second)
        )
            .distinctBy(System::identityHashCode)
            .forEach { if (!it.isRecycled) it.recycle() }
        renderJob?.cancel()
        wbJob?.cancel()
        cameraWbJob?.cancel()
        val old = engine
        // Cleared before the asynchronous close, so nothing in this model can reach the engine
        // after release starts.
        engine = null
        if (old != null) {
            // Release the old engine on the engine dispatcher in a scope that outlives this model.
            CoroutineScope(SupervisorJob() + engineDispatcher).launch {
                closeEngine(old)
            }
        }
        super.onCleared()
    }

    private companion object

    /**
     * Being a CancellationException, coroutines treat it as normal cancellation, not as a failure.
     */
    private class ExportCancelled : CancellationException("Export cancelled")

    private data class InterruptedPreview(
        val photo: Long,
        val render: Boolean,
        val grade: Boolean,
    )

    private data class PendingFrame(
        val pixels: FloatArray,
        val width: Int,
        val height: Int,
        val inputColorSpace: String,
        val photo: Long,
        val revision: Long,
        val edit: EditSnapshot,
    )

    private data class PendingPreview(
        val result: SpkResult,
        val colorSpace: String,
        val photo: Long,
        val revision: Long,
        val renderRequest: Long? = null,
    )

}
