/*
 * Decides whether an original image still looks like a cached light-table preview of a
 * TableSource, by decoding the original in software sRGB at the preview's size and comparing a
 * sampled grid of pixels per RGB channel. Keys are tried as rendered preview, then plain preview,
 * skipping any the cache cannot read at 640. Only the first readable preview is ever compared,
 * since both outcomes return. The check callback runs before each decode and each sampled row, and
 * both bitmaps are recycled in finally blocks.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.cache.LightTablePreviews
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max

internal object TableOriginalAppearance {
    @Throws(IOException::class)
    fun matches(context: Context, source: TableSource, original: Uri, check: () -> Unit): Boolean {
        // ImageDecoder needs API 28, so older devices always report no match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val previews = LightTablePreviews(File(context.cacheDir, "lighttable-previews"))
        for (key in listOfNotNull(source.renderedPreview, source.preview).distinct()) {
            val preview = previews.read(key, 640) ?: continue
            try {
                check()
                var fullAspectMatches = false
                val full = ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(context.contentResolver, original),
                ) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                    val fullAspect = info.size.width.toDouble() / info.size.height
                    val previewAspect = preview.width.toDouble() / preview.height
                    // The original is decoded at preview size; only a matching aspect ratio is comparable.
                    fullAspectMatches = abs(fullAspect - previewAspect) <= 0.01
                    decoder.setTargetSize(preview.width, preview.height)
                }
                try {
                    check()
                    // Aspect and size are checked again because setTargetSize may still yield
                    // different dimensions.
                    if (!fullAspectMatches || full.width != preview.width || full.height != preview.height) return false

                    var totalDelta = 0L
                    var comparisons = 0
                    var channelMismatches = 0
                    // The step is height/64, at least 1; e.g. height 480 gives step 7, sampling
                    // rows 0 through 476, 69 rows.
                    for (y in 0 until preview.height step max(1, preview.height / 64)) {
                        check()
                        for (x in 0 until preview.width step max(1, preview.width / 64)) {
                            val reference = preview.getPixel(x, y)
                            val actual = full.getPixel(x, y)
                            // Shifts 16, 8 and 0 pick red, green and blue from the ARGB int, so
                            // alpha never counts.
                            for (shift in 16 downTo 0 step 8) {
                                val delta = abs(((reference ushr shift) and 0xff) - ((actual ushr shift) and 0xff))
                                totalDelta += delta
                                comparisons++
                                if (delta > 12) channelMismatches++
                            }
                        }
                    }
                    // Needs a mean channel difference of at most 2 and at most 1% of comparisons
                    // above 12; e.g. 3000 comparisons allow 30 outliers.
                    return comparisons > 0 &&
                        totalDelta.toDouble() / comparisons <= 2.0 &&
                        channelMismatches <= comparisons / 100
                } finally {
                    full.recycle()
                }
            } finally {
                preview.recycle()
            }
        }
        return false
    }
}
