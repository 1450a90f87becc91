/*
 * Stores a fresh native render in the export cache when a request exists. It then checks the
 * source size and converts the render with the model's grade into the caller's bitmap reference.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.export.Rgba16Bitmap
import com.seldetix.android.data.export.TableExportSession
import com.seldetix.android.engine.NativeRenderResult
import kotlin.jvm.internal.Ref

internal suspend inline fun exportTableCacheStore(
    cacheRequest: ExportRenderCache.Request?,
    model: EditorViewModel,
    uri: Uri?,
    result: NativeRenderResult,
    bitmap: Ref.ObjectRef<Bitmap?>,
    params: EditorParams,
) {
    // A null request means this export is not cached, so storing is skipped but conversion still
    // runs.
    if (cacheRequest != null) {
        model.renderCache.store(cacheRequest, uri!!, result, exportTableCancelCheckStore(model))
    }
    // Storing comes before this size check in the order of steps.
    TableExportSession.checkSourceSize(result.width, result.height)
    // The bitmap goes out through the Ref, so the caller reads bitmap.element afterwards.
    bitmap.element = Rgba16Bitmap.convert(result, model.grade(params), exportTableCancelCheckGrade(model))
}
