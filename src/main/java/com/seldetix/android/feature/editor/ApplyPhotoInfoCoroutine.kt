/*
 * Runs only while its photo generation is still current. It publishes labelled info rows built
 * from EXIF and the decoded bounds, then installs either the saved parameters or fresh defaults
 * with reset geometry. It then seeds history with a copy of those parameters and records the URI,
 * EXIF and raw flag for later use.
 */
package com.seldetix.android.feature.editor

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.metadata.DateImprintMetadata

/** Publishes photo info and restores saved editor state for the current photo generation. */
internal class ApplyPhotoInfoCoroutine(
    private val photo: Long,
    private val viewModel: EditorViewModel,
    private val imprintMetadata: DateImprintMetadata,
    private val saved: EditorParams?,
    private val uri: Uri,
    private val exif: ExifInterface?,
    private val isRaw: Boolean,
    private val name: String?,
    private val imageBounds: BitmapFactory.Options,
) {
    suspend operator fun invoke() {
        // A stale generation returns before any view-model field is written, so an older photo's
        // info cannot replace the newer one's here.
        if (photo != viewModel.photoGeneration) return
        viewModel.dateImprintMetadata = imprintMetadata
        val rows = mutableListOf<Pair<String, String>>()
        rows.add("文件名" to (name ?: "未知"))
        // A missing EXIF or a width of 0 falls back to the decoded bounds; for example, no EXIF
        // and outWidth 4000 give w = 4000.
        val w = exif?.getAttributeInt("ImageWidth", 0)?.takeIf { it > 0 } ?: imageBounds.outWidth
        val h = exif?.getAttributeInt("ImageLength", 0)?.takeIf { it > 0 } ?: imageBounds.outHeight
        if (w > 0 && h > 0) rows.add("原始尺寸" to "$w × $h")
        for ((label, tag) in listOf("相机" to "Model", "镜头" to "LensModel",
            "拍摄时间" to "DateTimeOriginal", "光圈" to "FNumber",
            "快门时间（秒）" to "ExposureTime", "ISO" to "PhotographicSensitivity",
            "焦距（毫米）" to "FocalLength")) {
            // Absent or blank tags skip their row through continue, so only tags with a value
            // appear.
            val v = exif?.getAttribute(tag)?.takeIf { it.isNotBlank() } ?: continue
            rows.add(label to v)
        }
        viewModel.photoInfo = rows.toList()
        if (saved != null) {
            viewModel.params = saved
            // Both crop sides at 1 or more pick the first aspect label, otherwise the second; for
            // example, cropW 1 and cropH 0.8 pick the second.
            viewModel.cropAspect = if (saved.cropW >= 1f && saved.cropH >= 1f) "原始" else "自定义"
            viewModel.append("已恢复上次编辑")
        } else {
            viewModel.params = EditorParams()
            viewModel.resetGeometry()
        }
        // History is seeded with a copy, so later edits to params leave the seed unchanged.
        viewModel.seedHistory(uri, viewModel.params.copy())
        viewModel.paramsUri = uri
        viewModel.sourceExif = exif
        viewModel.currentIsRaw = isRaw
    }
}
