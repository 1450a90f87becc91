/*
 * Sets percentage progress and logs which photo of the batch was exported, with its dimensions and
 * path.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import kotlin.jvm.internal.Ref

internal suspend fun EditorViewModel.batchExportProgress(
    done: Ref.IntRef,
    batchPhotos: List<Uri>,
    dimensions: String,
    path: String,
) {
    // Converting to Float first avoids integer division, so 3 of 12 gives 25.0 rather than 0.
    renderProgress = done.element.toFloat() / batchPhotos.size * 100f
    append("批量导出 ${done.element}/${batchPhotos.size}: $dimensions → $path")
}
