/*
 * Builds one composed table image from several edited photo sources and publishes it. prepare
 * resolves each distinct source, rejects stale, changed, raw-unedited, high-precision or
 * unsupported inputs, checks heap and cache-disk headroom, and returns a session over a new temp
 * workspace. The caller then calls stage for each input with its decoded bitmap, which downscales
 * it and writes it as a PNG. publish decodes those files one at a time into the composition and
 * writes the encoded result through ExportPublisher. Sources are re-verified at each stage, and
 * every failure is an IllegalStateException carrying a code string.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.StatFs
import androidx.core.content.res.ResourcesCompat
import com.seldetix.android.R
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.TableAppearance
import com.seldetix.android.core.model.TableExportPlan
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.core.model.TableOutputFormat
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.library.SourceProbe
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.RawDecoder
import java.io.Closeable
import java.io.File
import java.nio.file.Files

/**
 * check is called before and between costly steps, and any exception it throws propagates out of
 * the session.
 */
class TableExportSession private constructor(
    private val context: Context,
    val plan: TableExportPlan,
    val inputs: List<TableExportInput>,
    private val workspace: File,
    private val check: () -> Unit
) : Closeable {
    /**
     * Maps each input key to its staged PNG; stagedBytes is the running total of those file
     * lengths.
     */
    private val staged = mutableMapOf<String, File>()
    private var stagedBytes = 0L
    /**
     * No-op by default; within one publish it is called with COMPOSED, DESTINATION_OPENED and
     * ENCODED in that order, and stage calls it with SOURCE_STAGED.
     */
    internal var checkpoint: (Checkpoint) -> Unit = {}

    fun stage(input: TableExportInput, bitmap: Bitmap) {
        check()
        val placements = plan.items.filter { it.source.uri == input.key }
        // Every placement of this source must get enough pixels: the bitmap must be at least the
        // fitted size times plan.scale, with one pixel of slack. With a fitted width of 1000 and
        // scale 2, a width of 1999 passes and 1998 throws TABLE_EXPORT_DETAIL.
        if (placements.map { TableComposition.fit(bitmap.width, bitmap.height, it) }.any { !(bitmap.width + 1 >= it.width() * plan.scale) || !(bitmap.height + 1 >= it.height() * plan.scale) }) throw IllegalStateException("TABLE_EXPORT_DETAIL")
        // Keeps the limit positive, so a requested edge of 0 or less still yields at least a
        // one-pixel image.
        val limit = input.requestedEdge.coerceAtLeast(1)
        val longest = maxOf(bitmap.width, bitmap.height)
        // The scale-down keeps the aspect ratio, and Long maths avoids overflow: 6000x4000 with a
        // limit of 3000 becomes 3000x2000.
        val scaled = if (longest > limit) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width.toLong() * limit / longest).toInt().coerceAtLeast(1),
                (bitmap.height.toLong() * limit / longest).toInt().coerceAtLeast(1),
                true
            )
        } else bitmap
        val file = File(workspace, "source-${staged.size}.png")
        // The finally recycles only a scaled copy, because the caller still owns the bitmap it
        // passed in.
        try {
            file.outputStream().use { if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IllegalStateException("TABLE_EXPORT_WRITE") }
            // The source is verified again after the write, so a change made while decoding or
            // encoding is caught before the file is accepted.
            check(); verify(input, true)
            stagedBytes += file.length()
            // The file is counted before the cap is tested; a file over the cap stays in the
            // workspace until close.
            if (stagedBytes > MAX_STAGE_BYTES) throw IllegalStateException("TABLE_EXPORT_CAPACITY")
            staged[input.key] = file
            checkpoint(Checkpoint.SOURCE_STAGED)
        } finally { if (scaled !== bitmap) scaled.recycle() }
    }

    /**
     * Every input must have been staged, and each source is re-checked down to its content hash
     * before composing starts.
     */
    fun publish(onCommitted: () -> Unit): String {
        if (staged.size != inputs.size) throw IllegalStateException("TABLE_EXPORT_SOURCE")
        inputs.forEach { verify(it, true) }
        // Composing needs the full RGBA buffer plus 32 MiB of headroom, on disk and again in heap.
        val requiredDisk = plan.rgbaBytes + 33554432L
        if (StatFs(context.cacheDir.path).availableBytes <= requiredDisk) throw IllegalStateException("TABLE_EXPORT_DISK")
        val bundledFont = requireNotNull(ResourcesCompat.getFont(context, R.font.resource_han_rounded_regular))
        // previousSource holds the last decoded source, so the outer finally can recycle it even
        // when render throws.
        var previousSource: Bitmap? = null
        try {
            checkCapacity(plan.rgbaBytes + 33554432L)
            // Only one decoded source is kept alive at a time while composing.
            val bitmap = TableComposition.render(plan, bundledFont, check) {
                // Recycling the earlier decode before the next one keeps at most one source bitmap
                // alive.
                previousSource?.recycle()
                BitmapFactory.decodeFile(staged.getValue(it.source.uri).path)
                    ?.also { decoded -> previousSource = decoded }
                    ?: throw IllegalStateException("TABLE_EXPORT_SOURCE")
            }
            try {
                checkpoint(Checkpoint.COMPOSED)
                // After composing, only the edit state is compared; the byte-level check is passed
                // to ExportPublisher instead.
                inputs.forEach { verify(it, false) }
                val png = plan.request.options.format == TableOutputFormat.PNG
                // Using both millis and nanoTime makes name clashes between quick exports
                // unlikely.
                val name = "Theia_Project_${System.currentTimeMillis()}_${System.nanoTime()}" +
                    ".${if (png) "png" else "jpg"}"
                val mime = if (png) "image/png" else "image/jpeg"
                return ExportPublisher(context, { check(); inputs.forEach { verify(it, true) } }, onCommitted).write(name, mime) {
                    checkpoint(Checkpoint.DESTINATION_OPENED)
                    val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    // PNG ignores the quality value, while JPEG uses its highest quality.
                    if (!bitmap.compress(format, 100, it)) throw IllegalStateException("TABLE_EXPORT_WRITE")
                    checkpoint(Checkpoint.ENCODED)
                    check()
                }
            } finally {
                // The composed bitmap is recycled whether the write succeeds or throws.
                bitmap.recycle()
            }
        } finally {
            previousSource?.recycle()
        }
    }

    /**
     * Re-resolves the source and compares URI, edit revision and the stored edit snapshot; when
     * bytes is true it also compares the verified SHA-256 and size. Any difference throws
     * TABLE_EXPORT_CHANGED.
     */
    private fun verify(input: TableExportInput, bytes: Boolean) {
        check()
        val resolved = EditStore.resolveTableSource(context, input.source)
        if (resolved.uri != input.source.uri || resolved.editRevision != input.source.editRevision) throw IllegalStateException("TABLE_EXPORT_CHANGED")
        // A source with no saved edits matches only a stored snapshot of null.
        if (EditStore.load(context, Uri.parse(resolved.uri))?.let { EditSnapshot.capture(it) } != input.storedParams) throw IllegalStateException("TABLE_EXPORT_CHANGED")
        if (!bytes) return
        val latest = SourceProbe.inspect(context, EditStore.editSourceUri(context, Uri.parse(resolved.uri)), check)
        if (!latest.verified || latest.sha256 != input.evidence.sha256 || latest.size != input.evidence.size) throw IllegalStateException("TABLE_EXPORT_CHANGED")
    }

    override fun close() {
        // Only regular files are deleted before the directory itself is removed.
        workspace.listFiles().orEmpty().filter(File::isFile).forEach(File::delete)
        workspace.delete()
    }

    enum class Checkpoint {
        SOURCE_STAGED,
        COMPOSED,
        DESTINATION_OPENED,
        ENCODED
    }

    companion object {
        const val MAX_INPUT_EDGE = 4096
        const val MAX_STAGE_BYTES = 384L * 1024 * 1024
        /**
         * A 4096x4096 source has exactly 16777216 pixels and passes, but it still needs 64 MiB of
         * RGBA plus 32 MiB of free heap.
         */
        fun checkSourceSize(width: Int, height: Int) {
            val pixels = width.toLong() * height
            if (width !in 1..MAX_INPUT_EDGE || height !in 1..MAX_INPUT_EDGE || pixels > 16777216L) {
                throw IllegalStateException("TABLE_EXPORT_CAPACITY")
            }
            checkCapacity(pixels * 4 + 33554432L)
        }

        fun checkCapacity(required: Long) {
            val runtime = Runtime.getRuntime()
            // Free heap is the maximum heap minus the memory currently in use.
            val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
            if (available <= required) throw IllegalStateException("TABLE_EXPORT_CAPACITY")
        }

        fun prepare(
            context: Context,
            request: TableExportRequest,
            check: () -> Unit,
            progress: (Int, Int) -> Unit
        ): TableExportSession {
            val plan = request.plan()
            // Reserves heap for two full RGBA buffers plus 32 MiB, and at least 128 MiB of cache
            // disk beyond one buffer.
            checkCapacity(plan.rgbaBytes * 2 + 33554432L)
            if (StatFs(context.cacheDir.path).availableBytes <= plan.rgbaBytes + 134217728L) {
                throw IllegalStateException("TABLE_EXPORT_DISK")
            }
            // Each URI is kept once, taking its first placement's source as the recorded
            // reference.
            val sources = plan.items.map(TablePlacement::source).distinctBy(TableSource::uri)
            val inputs = sources.mapIndexed { index, recorded ->
                check()
                progress(index, sources.size)
                val resolved = EditStore.resolveTableSource(context, recorded)
                val fresh = if (recorded.assetId == null) EditStore.tableSource(context, resolved) else resolved
                // Every other placement of the same URI must agree with the recorded asset,
                // variant and appearance; unless latestEdits is set, it must also have the fresh
                // revision.
                plan.items.filter { it.source.uri == recorded.uri }.forEach { placed ->
                    if (
                        placed.source.assetId != recorded.assetId ||
                        placed.source.variantId != recorded.variantId ||
                        placed.source.appearance != recorded.appearance
                    ) throw IllegalStateException("TABLE_EXPORT_CHANGED")
                    if (!request.options.latestEdits && placed.source.editRevision != fresh.editRevision) {
                        throw IllegalStateException("TABLE_EXPORT_STALE")
                    }
                }
                if (!request.options.latestEdits) {
                    // The test reads as (no recorded asset but fresh has one) or (revision
                    // differs).
                    if (recorded.assetId == null && fresh.assetId != null || fresh.editRevision != recorded.editRevision) {
                        throw IllegalStateException("TABLE_EXPORT_STALE")
                    }
                }
                val params = EditStore.load(context, Uri.parse(fresh.uri))
                val uri = EditStore.editSourceUri(context, Uri.parse(fresh.uri))
                val evidence = SourceProbe.inspect(context, uri, check)
                if (!evidence.verified) throw IllegalStateException("TABLE_EXPORT_SOURCE")
                recorded.assetId?.let {
                    val saved = EditStore.savedPhoto(context, it) ?: throw IllegalStateException("TABLE_EXPORT_SOURCE")
                    // The saved photo is checked against the probe only when it records a source
                    // hash.
                    if (saved.sourceSha256 != null) EditStore.checkSavedSource(context, saved, evidence)
                }
                val isRaw = RawDecoder.isRaw(context, uri, evidence.displayName)
                // Edits are dropped when latestEdits is off and the source is shown as ORIGINAL,
                // or has no appearance, is not raw and matches its original rendering.
                val effectiveParams = params?.takeUnless {
                    !request.options.latestEdits && (fresh.appearance == TableAppearance.ORIGINAL ||
                        fresh.appearance == null && !isRaw && TableOriginalAppearance.matches(context, fresh, uri, check))
                }
                if (effectiveParams == null && isRaw) {
                    throw IllegalStateException("TABLE_EXPORT_RAW_UNEDITED")
                }
                // Unedited sources are exported from their original bytes, so PNGs deeper than 8
                // bits and TIFFs are refused. A file shorter than 26 bytes is never treated as
                // PNG.
                if (effectiveParams == null) {
                    var offset = 0
                    val header = ByteArray(26).also { bytes ->
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            while (offset < bytes.size) {
                                val read = input.read(bytes, offset, bytes.size - offset)
                                if (read <= 0) break
                                offset += read
                            }
                        }
                    }
                    // PNG signature; byte 24 of the header is the IHDR bit depth.
                    val png = offset == 26 && header.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10)
                        .map(Int::toByte)
                    if (png && header[24].toInt() and 0xFF > 8 || evidence.mime == "image/tiff") {
                        throw IllegalStateException("TABLE_EXPORT_PRECISION")
                    }
                }
                // Any one unreadable adjustment group makes the edit unusable for export.
                if (effectiveParams?.let {
                        it.unreadableColorWheels ?: it.unreadableChannelMixer ?: it.unreadableColorAdjustments ?: it.unreadableToneCurves
                    } != null
                ) {
                    throw IllegalStateException("TABLE_EXPORT_UNSUPPORTED")
                }
                val edge = plan.sourceEdge(recorded.uri)
                if (edge > MAX_INPUT_EDGE) throw IllegalStateException("TABLE_EXPORT_CAPACITY")
                // Each input keeps both the effective edit snapshot and a snapshot of all saved
                // edits, along with the probe evidence and the capped edge.
                TableExportInput(
                    recorded.uri,
                    fresh,
                    effectiveParams?.let { EditSnapshot.capture(it) },
                    evidence,
                    edge,
                    params?.let { EditSnapshot.capture(it) }
                )
            }
            // Worst-case staging size is edge squared times 4 bytes: edges of 4096 and 2048 give
            // 80 MiB.
            val stageBudget = inputs.sumOf {
                it.requestedEdge.toLong() * it.requestedEdge * 4L
            }
            if (stageBudget > MAX_STAGE_BYTES || StatFs(context.cacheDir.path).availableBytes <= stageBudget + 134217728L) {
                throw IllegalStateException("TABLE_EXPORT_DISK")
            }
            val workspace = Files.createTempDirectory(context.cacheDir.toPath(), "table-export-").toFile()
            return TableExportSession(context, plan, inputs, workspace, check)
        }
    }
}
