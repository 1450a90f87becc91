/*
 * Builds a light-table viewing screen that shows one of two photo sets. With no table project
 * open, it shows the editor's photos merged with the viewing photos, and their metadata is read
 * off the main thread. With a project open, it shows that project's canvas members instead. Each
 * stand callback branches on whether a project is current: it goes to the view model and the
 * screen's callbacks, or to the project controller and canvas. `readViewingMetadata` turns a
 * content URI into a display name, pixel size, format and a one-line EXIF caption.
 */
package com.seldetix.android.feature.lighttable

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.R
import com.seldetix.android.core.model.TableAppearance
import com.seldetix.android.feature.editor.EditorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun GalleryScreen(
    vm: EditorViewModel,
    onImport: () -> Unit,
    onBack: () -> Unit,
    onRemovePhoto: (Uri) -> Unit,
    onEditPhoto: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    state: FilmCanvasState? = null,
    backLabel: String = "返回暗房",
) {
    val context = LocalContext.current
    // Keys keep first-seen order with duplicates dropped; e.g. photos [a, b] and viewing keys [b,
    // c] give [a, b, c]. The list is recomputed only when either source list changes.
    val ordered = remember(vm.photos, vm.viewingPhotos) {
        (vm.photos.map(Uri::toString) + vm.viewingPhotos.map { it.first }).distinct()
    }
    // If two viewing entries share a key, the later bitmap wins.
    val inMemory = remember(vm.viewingPhotos) { vm.viewingPhotos.toMap() }
    val metadata by produceState(emptyMap<String, ViewingMetadata>(), ordered) {
        // The previous map is captured so keys already read are reused; only new keys hit the
        // content resolver, and keys no longer in `ordered` drop out.
        val cached = value
        value = withContext(Dispatchers.IO) {
            ordered.associateWith { key -> cached[key] ?: context.readViewingMetadata(Uri.parse(key)) }
        }
    }
    // Each bitmap slot picks its first non-null candidate; the priority differs between grid
    // thumbnail and detail.
    val viewingPhotos = ordered.map { key ->
        val uri = Uri.parse(key)
        // Only the photo open in the editor can count as edited, and only once a rendered bitmap
        // exists.
        val edited = uri == vm.currentUri && vm.rendered != null
        val current = if (uri == vm.currentUri) vm.rendered ?: vm.sourceBitmap else null
        val detail = vm.developedPreviews[uri]
        // The thumbnail prefers the developed preview, then the in-memory viewing bitmap, then the
        // view model's thumbnail.
        val thumbnail = detail ?: inMemory[key] ?: vm.thumbnails[uri]
        val display = thumbnail ?: current ?: vm.galleryPreviews[uri]
        // Detail puts the live editor bitmap first, so the open photo shows its current render
        // rather than an older preview.
        val detailSource = current ?: detail ?: vm.galleryPreviews[uri] ?: thumbnail
        ViewingPhoto(
            key = key,
            thumbnail = display,
            detail = detailSource,
            name = metadata[key]?.name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "照片",
            caption = metadata[key]?.caption.orEmpty(),
            error = vm.galleryPreviewErrors[uri],
            wallDetail = current ?: detail ?: vm.galleryPreviews[uri],
            canRefine = current == null && detail == null,
            sourceWidth = metadata[key]?.width ?: 0,
            sourceHeight = metadata[key]?.height ?: 0,
            sourceFormat = metadata[key]?.format.orEmpty(),
            appearance = if (edited || detail != null) TableAppearance.EDITED else TableAppearance.ORIGINAL,
        )
    }
    val projects = vm.lightTableProjects
    val fallbackCanvas = state ?: rememberFilmCanvasState()
    val ui = remember { TableProjectUiState() }
    val current = projects.current
    // In project mode, items are keyed by canvas member id rather than by URI.
    val sourcePhotos = current?.let {
        projects.canvas.members.map { member ->
            val item = member.source
            val preview = item.renderedPreview ?: item.preview
            val inline = preview?.let(projects.previews::get)
            // A full-size detail is looked up only for a rendered preview; otherwise, or while
            // that detail is absent, the wall uses the inline preview.
            val wall = item.renderedPreview?.let(projects.details::get) ?: inline
            // A recorded source error wins; without one, a member with no preview at all gets the
            // missing-preview message.
            val error = projects.sourceErrors[member.id]
                ?: if (preview == null) context.getString(R.string.table_preview_missing) else null
            ViewingPhoto(
                key = member.id,
                thumbnail = inline,
                detail = wall,
                name = item.name,
                caption = error.orEmpty(),
                error = error,
                wallDetail = wall,
                canRefine = item.renderedPreview != null || item.preview != null,
                sourceWidth = item.pixelWidth,
                sourceHeight = item.pixelHeight,
                sourceFormat = item.format,
                appearance = item.appearance,
            )
        }
    } ?: viewingPhotos

    fun back() = ui.request(projects, onBack)
    // The handler is active only while a project is open or pending; otherwise system back is not
    // intercepted here.
    BackHandler(current != null || projects.pending, ::back)
    // Changing the open project or the controller's generation recreates the stand and discards
    // its remembered state.
    key(current?.id, projects.generation) {
        val importingViewingPhotos = vm.isImportingViewingPhotos
        val viewingImportCompleted = vm.viewingImportCompleted
        val viewingImportTotal = vm.viewingImportTotal
        // Interaction is blocked while the editor is busy, any export runs, or the project
        // controller is pending.
        val controllable = !vm.busy && !vm.isExporting && !vm.isBatchExporting && !projects.pending
        ViewingStand(
            photos = sourcePhotos,
            importing = importingViewingPhotos,
            importCompleted = viewingImportCompleted,
            importTotal = viewingImportTotal,
            controllable = controllable,
            onLoadPreview = { id ->
                if (current != null) {
                    // An unknown id, or a member with no preview, makes this a no-op.
                    val source = projects.canvas.members.firstOrNull { it.id == id }?.source
                    (source?.renderedPreview ?: source?.preview)?.let(projects::requestPreview)
                } else if (id !in inMemory) vm.loadThumbnail(Uri.parse(id))
            },
            onLoadDetail = { id ->
                if (current != null) {
                    val source = projects.canvas.members.firstOrNull { it.id == id }?.source
                    (source?.renderedPreview ?: source?.preview)?.let(projects::requestDetail)
                } else vm.loadGalleryPreview(Uri.parse(id))
            },
            onRequestVisibleDetails = { ids ->
                if (current == null) {
                    // Without a project, every visible id is forwarded to the view model uncapped.
                    vm.loadGalleryWallDetails(ids.map(Uri::parse))
                } else {
                    // Only the first few distinct previews of the visible items get a detail request
                    projects.canvas.members
                        .filter { it.id in ids }
                        .mapNotNull { it.source.renderedPreview ?: it.source.preview }
                        .distinct()
                        .take(4)
                        .forEach { preview -> projects.requestDetail(preview) }
                }
            },
            onAddPhoto = { if (current == null) onImport() else ui.adding = true },
            onRemovePhoto = { id ->
                if (current == null) onRemovePhoto(Uri.parse(id)) else projects.canvas.remove(id)
            },
            onEditPhoto = { id ->
                if (current == null) onEditPhoto(Uri.parse(id)) else projects.editItem(id, { uri ->
                    ui.request(projects) { onEditPhoto(uri) }
                })
            },
            onBack = { ui.request(projects, onBack) },
            modifier = modifier,
            canvasState = if (current == null) fallbackCanvas else projects.canvas,
            backLabel = backLabel,
            toolbar = { dark ->
                val stand = if (current == null) fallbackCanvas else projects.canvas
                val canOutput = !vm.busy && !vm.isExporting && !vm.isBatchExporting && sourcePhotos.isNotEmpty()
                TableProjectToolbar(
                    controller = projects,
                    state = stand,
                    ui = ui,
                    dark = dark,
                    enabled = canOutput,
                    onExport = {
                        if (!vm.busy && !vm.isExporting && !vm.isBatchExporting && !projects.pending) {
                            // `pending` is rechecked here because the toolbar's enabled flag does
                            // not include it.
                            vm.prepareVersionBoundary()
                            val outputCanvas = if (current == null) fallbackCanvas else projects.canvas
                            // A draft scene is captured from the merged viewing photos and the
                            // fallback canvas; a project scene comes straight from its canvas.
                            val scene = if (current == null) {
                                projects.captureDraft(viewingPhotos, fallbackCanvas)
                            } else {
                                outputCanvas.scene()
                            }
                            // Draft placements match photos by source URI and project placements
                            // by member id. Either way, the image map is keyed by placement id.
                            val outputPhotos = if (current == null) viewingPhotos else sourcePhotos
                            val sourceById = outputPhotos.associateBy(ViewingPhoto::key)
                            vm.tableOutput.open(
                                scene = scene,
                                viewport = outputCanvas.exportViewport,
                                fade = outputCanvas.exportFade,
                                title = current?.name ?: context.getString(R.string.table_output_default_title),
                                images = scene.items.mapNotNull { placement ->
                                        val id = if (current == null) placement.source.uri else placement.id
                                        (sourceById[id]?.wallDetail ?: sourceById[id]?.detail ?: sourceById[id]?.thumbnail)?.let {
                                            placement.id to it
                                        }
                                    }.toMap(),
                                bind = current == null,
                            )
                        }
                    },
                    onSave = {
                        vm.prepareVersionBoundary()
                        if (current == null) ui.naming = true else projects.saveCurrent(sourcePhotos)
                    },
                )
            },
            onVisibleIdsChange = { ui.placement = it },
            onVisibleViewingPhotos = { ids -> if (current != null) projects.visibleItems(ids) },
        )
    }
    // The panels always receive the merged viewing photos, even when a project is open. Their
    // enabled flag ignores `pending`.
    TableProjectPanels(
        controller = projects,
        ui = ui,
        available = viewingPhotos,
        draft = fallbackCanvas,
        enabled = !vm.busy && !vm.isExporting && !vm.isBatchExporting,
        beforeSave = vm::prepareVersionBoundary,
    )
    TableOutputSheet(vm)
}
/**
 * Performs blocking resolver and decode I/O, so it is called from the IO dispatcher inside
 * `produceState`.
 */
private fun Context.readViewingMetadata(uri: Uri): ViewingMetadata {
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "照片"
    // A failed or empty query leaves the name taken from the URI's last path segment.
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0)
            }
    }
    // `exif` is null when the stream cannot be opened or parsing throws; every EXIF field below
    // then drops out.
    val exif = runCatching {
        contentResolver.openInputStream(uri)?.use(::ExifInterface)
    }.getOrNull()
    // Decoding only the bounds fills `outWidth`, `outHeight` and `outMimeType` without allocating
    // pixels.
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, size) } }
    // Orientations that rotate by 90° or 270° swap the stored width and height
    val turned = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) in listOf(
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSPOSE,
        ExifInterface.ORIENTATION_TRANSVERSE,
    )
    // For example, a stored 4000×3000 image tagged ROTATE_90 reports width 3000 and height 4000. A
    // failed decode's negative sizes clamp to 0.
    val width = (if (turned) size.outHeight else size.outWidth).coerceAtLeast(0)
    val height = (if (turned) size.outWidth else size.outHeight).coerceAtLeast(0)
    // "IMG.jpg" gives "JPG"; a name with no dot falls back to the MIME subtype, so "image/png"
    // gives "PNG".
    val format = name.substringAfterLast('.', "").uppercase(Locale.ROOT)
        .ifBlank { size.outMimeType?.substringAfter('/')?.uppercase(Locale.ROOT).orEmpty() }
    // Parts are added in a fixed order: format, size, camera model, focal length, aperture, ISO,
    // date. Each is added only when valid.
    val parts = buildList {
        if (format.isNotBlank()) add(format)
        if (width > 0 && height > 0) add("$width × $height")
        exif?.getAttribute(ExifInterface.TAG_MODEL)?.trim()?.takeIf(String::isNotEmpty)?.let { add(it) }
        // A missing tag returns the 0.0 default, which the filter rejects like NaN or infinity.
        exif?.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0)
            ?.takeIf { it > 0.0 && !it.isInfinite() && !it.isNaN() }
            ?.let { add(String.format(Locale.ROOT, "%.0f mm", it)) }
        exif?.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0)
            ?.takeIf { it > 0.0 && !it.isInfinite() && !it.isNaN() }
            ?.let { add(String.format(Locale.ROOT, "f/%.1f", it)) }
        exif?.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0)
            ?.takeIf { it > 0 }
            ?.let { add("ISO $it") }
        // The original capture time is preferred over the file's DateTime tag.
        val raw = exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif?.getAttribute(ExifInterface.TAG_DATETIME)
        // Non-lenient parsing rejects malformed stamps such as a month of 13, so no date part is
        // added.
        val date = raw?.let { `value` ->
            runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).apply { isLenient = false }.parse(value) }.getOrNull()
        }
        // The output uses a fixed year.month.day pattern, while the default locale only affects
        // digit rendering.
        date?.let { add(SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(it)) }
    }
    // With no valid parts, the caption is an empty string.
    return ViewingMetadata(name, parts.joinToString(" · "), width, height, format)
}
