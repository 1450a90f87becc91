/*
 * Exports an edited photo inside a task from ExportCoordinator. It reads EXIF metadata from the
 * source descriptor, then reuses a cached render from ExportRenderCache when the cache entry's
 * source hash matches the snapshot. Otherwise it calls beforeNative and renders through the task,
 * storing the result if a cache entry was resolved. Both paths end in encodeOutput, which calls
 * the caller's encoder and marks the task succeeded.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.ExportOptions
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.cache.RenderDiskCache
import com.seldetix.android.engine.Rgba16Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoExportPipeline(private val context: Context) {
    data class Output(val path: String, val width: Int, val height: Int)

    suspend fun write(
        uri: Uri, name: String, edit: EditSnapshot, options: ExportOptions, check: () -> Unit,
        beforeNative: suspend () -> Unit, progress: (String, Float) -> Unit, encode: (Rgba16Source, ExportMetadata, ExportCoordinator.Task) -> String
    ): Output = ExportCoordinator.get(context).run(uri, name, edit, options, check) { task, snapshot ->
        val metadata = withContext(Dispatchers.IO) {
            // If the EXIF read throws, metadata is built from null instead of failing the export.
            val exif = runCatching { ExifInterface(snapshot.descriptor.fileDescriptor) }.getOrNull()
            ExportMetadata.from(exif, options.keepCapture, options.keepLocation)
        }
        val cache = ExportRenderCache.get(context)
        // A cached render is only usable when it was made from the same source bytes
        val cached = withContext(Dispatchers.IO) {
            cache.prepareResolved(uri, task.request.edit.toParams(), options, task.request.realisation, check)
                ?.takeIf { it.sourceHash == snapshot.sha256 }
        }
        /**
         * The lease is held in a var so the finally block can close it even when encoding throws.
         */
        var lease: RenderDiskCache.Lease? = null
        try {
            withContext(Dispatchers.IO) { lease = cached?.let { cache.acquire(it, check) } }
            val acquired = lease
            // A non-null lease means cached pixels are encoded directly, skipping the native
            // render.
            if (acquired != null) encodeOutput(check, progress, task, encode, metadata, acquired)
            else {
                beforeNative()
                check()
                task.render(snapshot, check, progress).use { source ->
                    cached?.let { withContext(Dispatchers.IO) { cache.store(it, uri, source, check) } }
                    encodeOutput(check, progress, task, encode, metadata, source)
                }
            }
        } finally { lease?.close() }
    }

    private suspend fun encodeOutput(
        check: () -> Unit,
        progress: (String, Float) -> Unit,
        task: ExportCoordinator.Task,
        encode: (Rgba16Source, ExportMetadata, ExportCoordinator.Task) -> String,
        metadata: ExportMetadata,
        source: Rgba16Source
    ): Output = run {
        check()
        progress("encoding", 96f)
        withContext(Dispatchers.IO) {
            task.phase(ExportJobStore.State.ENCODING)
            // The encoder returns the output path; the width and height come from the rendered
            // source.
            encode(source, metadata, task).also { task.succeeded(it) }.let { Output(it, source.width, source.height) }
        }
    }
}
