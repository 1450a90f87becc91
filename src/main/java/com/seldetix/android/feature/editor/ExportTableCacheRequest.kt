/*
 * Asks the model's render cache to prepare a request for this export, handing it a cancellation
 * callback.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.cache.ExportRenderCache

internal suspend inline fun exportTableCacheRequest(
    model: EditorViewModel,
    uri: Uri?,
    params: EditorParams,
    options: ExportOptions,
): ExportRenderCache.Request? {
    // The uri must be non-null here, because uri!! throws before the cache is consulted.
    return model.renderCache.prepare(uri!!, params, options, exportTableCacheCancelCheck(model))
}
