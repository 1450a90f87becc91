/*
 * Fills the caller's slot with a cancellable render cache lease; a null request stores null and
 * skips the cache.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.cache.RenderDiskCache
import kotlin.jvm.internal.Ref

internal fun EditorViewModel.tableRenderLease(
    slot: Ref.ObjectRef<RenderDiskCache.Lease?>,
    request: ExportRenderCache.Request?,
) {
    slot.element = request?.let {
        renderCache.acquire(it, tableProjectCancellation())
    }
}
