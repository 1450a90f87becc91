/*
 * Analyzes a photo's bitmap off the main thread and turns the analysis into recommended editor
 * params using the film and paper catalog. It then applies the params with a status message, or
 * shows a message saying the photo could not be analyzed.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import com.seldetix.android.core.develop.SmartDevelop
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.Stock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.runSmartDevelop(
    photo: Long,
    style: SmartDevelopStyle,
    bitmap: Bitmap,
    base: EditorParams,
    catalog: Pair<List<Stock>, List<Stock>>,
) {
    try {
        val recommendation =
            withContext(Dispatchers.Default) {
                SmartDevelop.analyze(bitmap)?.let {
                    SmartDevelop.recommend(base, it, style, catalog.first, catalog.second)
                }
            }
        // The photoGeneration check drops results for a photo that is no longer current, so a
        // stale analysis never overwrites params.
        if (photo != photoGeneration) return
        if (recommendation == null) {
            smartMessage = "这张照片暂时无法分析，可继续手动调整"
        } else {
            params = recommendation
            smartMessage =
                "已应用${style.title} · ${recommendation.smartDevelopSummary}"
            scheduleRender()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        if (photo == photoGeneration) smartMessage = "暂时无法完成分析，可继续手动调整"
    } finally {
        // busy is cleared only while the same photo is still current.
        if (photo == photoGeneration) busy = false
    }
}
