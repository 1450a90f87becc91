/*
 * Renders the export once through the native engine, then caches and converts the result on the IO
 * dispatcher. Admission is checked, needsRestore is raised and the source is opened before
 * rendering, and tableNativeRendering marks the native render.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RenderAdmission
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun exportTableRender(
    model: EditorViewModel,
    needsRestore: Ref.BooleanRef,
    client: EngineClient,
    uri: Uri?,
    params: EditorParams,
    resolution: Int,
    options: ExportOptions,
    cacheRequest: ExportRenderCache.Request?,
    bitmap: Ref.ObjectRef<Bitmap?>,
) {
    RenderAdmission.check(model.app)
    // Raised before openExportSource, so it is already true if opening throws.
    needsRestore.element = true
    model.openExportSource(client, uri!!, params, resolution, "sRGB", options)
    model.tableNativeRendering = true
    try {
        // use closes the render result after caching and conversion, even when they throw.
        client.renderExportOnce().use { result ->
            model.checkExportCancellation()
            // The engine session is closed as soon as the result is in hand, before the cache and
            // conversion work.
            client.closeSession()
            withContext(Dispatchers.IO) {
                exportTableCacheStore(cacheRequest, model, uri, result, bitmap, params)
            }
        }
    } finally {
        // Cleared in finally, so the flag drops even when rendering or cancellation throws.
        model.tableNativeRendering = false
    }
}
