/*
 * Repeatedly re-grades the latest developed result into a display bitmap and histogram on
 * Dispatchers.Default. It commits them only if no newer photo, render or grade pass began in the
 * meantime. Each pass's bitmap is tracked in a Ref so that it is recycled unless it gets
 * published.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import com.seldetix.android.core.model.EditSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.runGradeLoop() {
    while (true) {
        delay(16L)
        // Ends the loop when there is no photo or an export is running.
        if (!hasPhoto || isExporting || isBatchExporting) return
        val request = gradeRequest
        val pending = pendingPreview
            ?.takeIf { it.photo == photoGeneration && it.revision == renderGeneration }
        val source = pending?.result ?: lastResult ?: return
        val snapshot = EditSnapshot.capture(params).toParams()
        val colorSpace = pending?.colorSpace ?: resultColorSpace
        // Tags this pass so that any later pass makes its output stale.
        val gradeGen = ++gradeGeneration
        val photo = photoGeneration
        val revision = renderGeneration
        // Filled as soon as conversion yields a bitmap, so a failed or uncommitted pass can
        // recycle it.
        val computed = Ref.ObjectRef<Bitmap?>()
        val converted = try {
            withContext(Dispatchers.Default) {
                convertGradePreview(source, snapshot, colorSpace, computed)
            }
        } catch (t: Throwable) {
            computed.element?.recycle()
            throw t
        }
        var retained = false
        try {
            // These are re-checked after the suspension because generations, export flags or the
            // source may have changed during conversion.
            val fresh = photo == photoGeneration &&
                revision == renderGeneration &&
                gradeGen == gradeGeneration &&
                !isExporting &&
                !isBatchExporting &&
                (lastResult === source || pendingPreview?.result === source)
            if (fresh) {
                resultColorSpace = colorSpace
                rendered = converted.first
                histogram = converted.second
                lastResult = source
                pending?.renderRequest?.let { publishedRenderRequest = it }
                // 该 pendingPreview 的结果已提交，清掉它。
                if (pendingPreview?.result === source) pendingPreview = null
                rememberDevelopedPreview(converted.first)
                retained = true
            }
        } catch (t: Throwable) {
            computed.element?.recycle()
            throw t
        }
        if (!retained) computed.element?.recycle()
        // A request made during this pass changes gradeRequest and forces another iteration;
        // otherwise the loop exits.
        if (request == gradeRequest) return
    }
}
