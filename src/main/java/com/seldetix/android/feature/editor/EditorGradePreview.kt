/*
 * Wraps convertPreview with a check that throws if the calling coroutine was cancelled. It also
 * hands the resulting bitmap back through computed so that the caller can recycle it.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.Histogram
import com.seldetix.android.engine.SpkResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun EditorViewModel.convertGradePreview(
    result: SpkResult,
    editParams: EditorParams,
    colorSpace: String,
    computed: Ref.ObjectRef<Bitmap?>,
): Pair<Bitmap, Histogram> {
    val context = currentCoroutineContext()
    val converted = convertPreview(result, editParams, colorSpace) {
        context.ensureActive()
    }
    // Set only after convertPreview returns, so a throwing conversion leaves computed unset.
    computed.element = converted.first
    return converted
}
