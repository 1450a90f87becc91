/*
 * Converts a cached render lease into the graded export bitmap. It checks the lease's size first
 * and writes the bitmap into the caller's reference.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.cache.RenderDiskCache
import com.seldetix.android.data.export.Rgba16Bitmap
import com.seldetix.android.data.export.TableExportSession
import kotlin.jvm.internal.Ref

internal suspend inline fun exportTableConvertCached(
    cached: RenderDiskCache.Lease,
    bitmap: Ref.ObjectRef<Bitmap?>,
    model: EditorViewModel,
    params: EditorParams,
) {
    TableExportSession.checkSourceSize(cached.width, cached.height)
    // The model's cancellation check is passed straight into the conversion.
    bitmap.element = Rgba16Bitmap.convert(cached, model.grade(params), model::checkExportCancellation)
}
