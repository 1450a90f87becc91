/*
 * Draws the viewing stand: a photo wall, a full-screen single-photo viewer shown in its place, and
 * a draggable loupe. ViewingStand holds the selected key, viewer key and loupe flag in saveable
 * state. It animates the lamp level and wall colour from the canvas's light and passes all of it,
 * with a flag that picks the viewer, to ViewingStandContent. StandWindow changes the activity
 * window while the light is on. ViewerImage clamps zoom and pan to the page and gives the loupe's
 * reported bounds to its gesture handling. PhotoLoupe redraws its targets enlarged around the
 * loupe's centre.
 */
package com.seldetix.android.feature.lighttable

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Paint
import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.seldetix.android.R
import com.seldetix.android.core.model.TableMaterial
import kotlin.math.roundToInt

/**
 * The viewing stand: the photo wall (contact sheet) and, over it, the single-photo viewer. The
 * stand owns which photo is selected and viewed and whether the loupe is on; the lamp is the
 * canvas's light.
 */
@Composable
internal fun ViewingStand(
    photos: List<ViewingPhoto>,
    importing: Boolean,
    importCompleted: Int,
    importTotal: Int,
    controllable: Boolean,
    onLoadPreview: (String) -> Unit,
    onLoadDetail: (String) -> Unit,
    onRequestVisibleDetails: suspend (List<String>) -> Unit,
    onAddPhoto: () -> Unit,
    onRemovePhoto: (String) -> Unit,
    onEditPhoto: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    canvasState: FilmCanvasState,
    backLabel: String,
    toolbar: @Composable (Boolean) -> Unit,
    onVisibleIdsChange: (String?) -> Unit,
    onVisibleViewingPhotos: (List<String>) -> Unit,
) {
    // Saved across recreation; a null value means no photo is selected or no viewer is open.
    val selectedKey = rememberSaveable { mutableStateOf<String?>(null) }
    val viewerKey = rememberSaveable { mutableStateOf<String?>(null) }
    val magnifierOn = rememberSaveable { mutableStateOf(false) }
    val lightOn = canvasState.lightOn
    // The lamp level and the wall colour fade between states instead of jumping when the light
    // changes.
    val lamp = animateFloatAsState(if (lightOn) 1f else 0f, label = "lamp")
    val wallBackground = animateColorAsState(if (lightOn) StandColors.paper else StandColors.night, label = "wall")
    StandWindow(lightOn)
    // The viewer shows only while its photo is still on the stand.
    AnimatedContent(viewerKey.value != null && photos.any { it.key == viewerKey.value }, modifier, label = "stand") { showViewer ->
        ViewingStandContent(
            photos, TableMaterial.brightness(lightOn), lightOn, controllable, importing, canvasState, magnifierOn,
            onLoadDetail, selectedKey, viewerKey, onRemovePhoto, onEditPhoto, importCompleted, importTotal,
            onLoadPreview, onAddPhoto, onBack, onRequestVisibleDetails, backLabel, toolbar,
            onVisibleIdsChange, onVisibleViewingPhotos, wallBackground, lamp,
        )(this, showViewer)
    }
}

// A lit table turns the screen to full brightness with dark bar icons; leaving puts both back.
@Composable
private fun StandWindow(lightOn: Boolean) {
    // Composition locals are read out here because the DisposableEffect block is not composable.
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed on lightOn, so each switch disposes the previous result before this block applies the
    // new state.
    DisposableEffect(lightOn) {
        // Unwraps ContextWrapper layers until ActivityFilter matches; if nothing matches, the cast
        // gives null and every window change below is skipped.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull(ActivityFilter) as? Activity
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // The old values are captured before any change, so RestoreWindowState receives the state
        // as it was on entry.
        val oldBrightness = window?.attributes?.screenBrightness
        val oldStatus = controller?.isAppearanceLightStatusBars
        val oldNavigation = controller?.isAppearanceLightNavigationBars
        // Brightness is forced to full only when lit; the attributes are edited and assigned back,
        // because the window applies them on assignment.
        if (window != null && lightOn) window.attributes = window.attributes.also { it.screenBrightness = 1f }
        // Light bar appearance means dark icons for the pale paper wall; with the light off the
        // icons go back to light.
        controller?.isAppearanceLightStatusBars = lightOn
        controller?.isAppearanceLightNavigationBars = lightOn
        RestoreWindowState(window, oldBrightness, oldStatus, oldNavigation, controller)
    }
}

/**
 * Each accessor reads or writes value and nothing else; writing a null viewer key makes the
 * AnimatedContent condition false and closes the viewer.
 */
internal fun readViewerKey(state: MutableState<String?>): String? = state.value
internal fun writeViewerKey(state: MutableState<String?>, key: String?) { state.value = key }
internal fun readSelectedKey(state: MutableState<String?>): String? = state.value
internal fun writeSelectedKey(state: MutableState<String?>, key: String?) { state.value = key }
internal fun readMagnifierOn(state: MutableState<Boolean>): Boolean = state.value
internal fun writeMagnifierOn(state: MutableState<Boolean>, on: Boolean) { state.value = on }
internal fun readWallBackground(state: State<Color>): Color = state.value
internal fun readLamp(state: State<Float>): Float = state.value

@Composable
internal fun ContactSheet(
    photos: List<ViewingPhoto>,
    selectedKey: String?,
    canvasState: FilmCanvasState,
    importing: Boolean,
    importCompleted: Int,
    importTotal: Int,
    actionsEnabled: Boolean,
    lightOn: Boolean,
    wallBackground: Color,
    lamp: Float,
    magnifierOn: Boolean,
    onToggleLight: () -> Unit,
    onToggleMagnifier: () -> Unit,
    onLoadThumbnail: (String) -> Unit,
    onOpen: (String) -> Unit,
    onImport: () -> Unit,
    onBack: () -> Unit,
    onLoadWallDetails: suspend (List<String>) -> Unit,
    backDescription: String,
    projectControls: @Composable (Boolean) -> Unit,
    onPhotoActions: (String) -> Unit,
    onVisibleItems: (List<String>) -> Unit,
) {
    // Ink contrasts with the wall: dark on lit paper, white on the night background.
    val ink = if (lightOn) StandColors.ink else StandColors.white
    Column(Modifier.fillMaxSize().background(wallBackground)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, backDescription, tint = ink) }
            Box(Modifier.weight(1f))
            // Light and import need actionsEnabled, while the loupe toggle below is always
            // available.
            IconButton(onToggleLight, Modifier.testTag("stand-light"), enabled = actionsEnabled) {
                Icon(Icons.Rounded.Lightbulb, null, tint = if (lightOn) StandColors.brown else ink)
            }
            IconButton(onToggleMagnifier, Modifier.testTag("stand-loupe")) {
                Icon(Icons.Rounded.ZoomIn, null, tint = if (magnifierOn) StandColors.amber else ink)
            }
            // Import is also blocked while an import is already running.
            IconButton(onImport, enabled = actionsEnabled && !importing) {
                Icon(Icons.Rounded.AddPhotoAlternate, stringResource(R.string.table_add), tint = ink)
            }
        }
        if (importing) {
            // A zero total shows 0 instead of dividing by zero; 3 of 12 completed shows as 0.25.
            LinearProgressIndicator({ if (importTotal > 0) importCompleted.toFloat() / importTotal else 0f }, Modifier.fillMaxWidth())
        }
        projectControls(lightOn)
        // weight(1f) gives the wall all the height left between the header and the toolbar.
        PhotoWallCanvas(
            photos, selectedKey, canvasState, lamp, magnifierOn, onLoadThumbnail, onOpen, onLoadWallDetails,
            Modifier.weight(1f).fillMaxWidth(), onPhotoActions, onVisibleItems, actionsEnabled,
        )
        FilmCanvasToolbar(canvasState, lightOn)
    }
}

@Composable
internal fun StandViewer(
    photos: List<ViewingPhoto>,
    viewerKey: String?,
    brightness: Float,
    lightOn: Boolean,
    magnifierOn: Boolean,
    actionsEnabled: Boolean,
    onToggleLight: () -> Unit,
    onToggleMagnifier: () -> Unit,
    onLoadDetail: (String) -> Unit,
    onPageChange: (String) -> Unit,
    onClose: () -> Unit,
    onRemove: (String) -> Unit,
    onEdit: (String) -> Unit,
) {
    // Starts on the viewed photo; if the key is null or missing, indexOfFirst gives -1, which is
    // raised to page 0. The count follows photos.size.
    val pager = rememberPagerState(photos.indexOfFirst { it.key == viewerKey }.coerceAtLeast(0)) { photos.size }
    // Zoom, pan and showInfo are shared by every page and the strip, not kept per page.
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val showInfo = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // current is null when the page index falls outside photos.
    val current = photos.getOrNull(pager.currentPage)
    val ink = if (lightOn) StandColors.ink else StandColors.white
    // System back closes the viewer instead of leaving the stand.
    BackHandler(onBack = onClose)
    // The page the user settles on becomes the selected and viewed photo.
    LaunchedEffect(pager.currentPage) { photos.getOrNull(pager.currentPage)?.let { onPageChange(it.key) } }
    Column(Modifier.fillMaxSize().background(if (lightOn) StandColors.paper else StandColors.night)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClose) { Icon(Icons.Rounded.Close, stringResource(R.string.table_close), tint = ink) }
            Text(current?.name.orEmpty(), Modifier.weight(1f), color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onToggleLight, Modifier.testTag("stand-light")) {
                Icon(Icons.Rounded.Lightbulb, null, tint = if (lightOn) StandColors.brown else ink)
            }
            IconButton(onToggleMagnifier, Modifier.testTag("stand-loupe")) {
                Icon(Icons.Rounded.ZoomIn, null, tint = if (magnifierOn) StandColors.amber else ink)
            }
            // Edit and remove act on the current page's photo and are disabled when there is none.
            IconButton({ current?.let { onEdit(it.key) } }, Modifier.testTag("stand-edit"), enabled = actionsEnabled && current != null) {
                Icon(Icons.Rounded.Edit, null, tint = ink)
            }
            IconButton({ current?.let { onRemove(it.key) } }, enabled = actionsEnabled && current != null) {
                Icon(Icons.Rounded.Delete, stringResource(R.string.table_remove), tint = ink)
            }
        }
        val page = PagerPageContent(pager, photos, brightness, magnifierOn, zoom, showInfo, onLoadDetail, pan)
        // Pages are keyed by photo key, so a page's state follows its photo when photos are
        // inserted or removed.
        HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth(), key = { photos[it].key }) { index -> page(this, index) }
        // The caption shows only when info is toggled on, a current photo exists and its caption
        // is not empty.
        if (showInfo.value && current != null && current.caption.isNotEmpty()) {
            Text(
                current.caption, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (lightOn) StandColors.muted else StandColors.soft, style = MaterialTheme.typography.bodySmall,
            )
        }
        val strip = StandPhotoItem(photos, zoom, scope, pager, pager.currentPage, pan)
        LazyRow(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items are keyed by photo key, and each item's content type comes from
            // ViewingStandItemContentType.
            items(photos.size, ViewingStandItemKey({ _, photo -> photo.key }, photos), ViewingStandItemContentType(photos)) { index ->
                strip.invoke(this, index)
            }
        }
    }
}

/**
 * One photo of the viewer, fitted to the page and enlarged by [zoom] around the centre and moved
 * by [pan]. A tap toggles the caption, a double tap zooms in or back out; with [magnified] a
 * loupe floats over it.
 */
@Composable
internal fun ViewerImage(
    photo: ViewingPhoto,
    brightness: Float,
    magnified: Boolean,
    zoom: Float,
    pan: Offset,
    onZoomChange: (Float) -> Unit,
    onPanChange: (Offset) -> Unit,
    onToggleInfo: () -> Unit,
    onLoadDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the photo, so a detail load is requested when the page shows a different photo, not
    // on every recomposition.
    LaunchedEffect(photo.key) { onLoadDetail() }
    // Prefers the detail bitmap and falls back to the thumbnail; a recycled bitmap counts as
    // absent, which leads to the error branch.
    val bitmap = (photo.detail ?: photo.thumbnail)?.takeUnless { it.isRecycled }
    // viewport holds the box's root bounds once laid out; loupeBounds stays Rect.Zero until the
    // loupe reports its own.
    val viewport = remember { mutableStateOf(Rect.Zero) }
    val loupeBounds = remember { mutableStateOf(Rect.Zero) }
    // The pointerInput blocks are keyed on Unit and never restart, so they read zoom, pan and the
    // callbacks through these updated holders.
    val currentZoom = rememberUpdatedState(zoom)
    val currentPan = rememberUpdatedState(pan)
    // The pan is held so the enlarged image never leaves the page.
    val clamp = rememberUpdatedState<(Offset, Float) -> Offset> { next, scale ->
        val x = viewport.value.width * (scale - 1f) / 2f
        val y = viewport.value.height * (scale - 1f) / 2f
        Offset(next.x.coerceIn(-x, x), next.y.coerceIn(-y, y))
    }
    val zoomTo by rememberUpdatedState(onZoomChange)
    val panTo by rememberUpdatedState(onPanChange)
    val info by rememberUpdatedState(onToggleInfo)
    Box(
        modifier
            .onGloballyPositioned { viewport.value = it.boundsInRoot() }
            .pointerInput(Unit) {
                awaitEachGesture { zoomAndPan(zoomTo, panTo, loupeBounds, viewport, currentZoom, clamp, currentPan) }
            }
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { info() },
                    onDoubleTap = { if (currentZoom.value > 1.01f) { zoomTo(1f); panTo(Offset.Zero) } else zoomTo(2f) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // graphicsLayer scales around the centre by default, which is the same centre the
            // clamp assumes.
            Image(
                bitmap.asImageBitmap(), photo.name,
                Modifier.fillMaxSize().graphicsLayer { scaleX = zoom; scaleY = zoom; translationX = pan.x; translationY = pan.y },
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(brightness, brightness, brightness, 1f) }),
            )
            // The loupe waits until the viewport has been measured.
            if (magnified && viewport.value.width > 0f) {
                val fitted = fitContactPhoto(bitmap.width, bitmap.height, Rect(Offset.Zero, viewport.value.size))
                // Rebuilds where the zoomed image sits on screen, centred on the page centre plus
                // pan. A 400×300 fit at zoom 2 with no pan becomes 800×600, centred on the page.
                val shown = Rect(viewport.value.center + pan - Offset(fitted.width, fitted.height) * (zoom / 2f), fitted.size * zoom)
                // The viewport is both the drag area and the clip, so the loupe shows nothing
                // beyond the page.
                PhotoLoupe(viewport.value, listOf(LensTarget(bitmap, shown, viewport.value)), brightness, StandColors.night) {
                    loupeBounds.value = it
                }
            }
        } else {
            // With no bitmap and a null error, the box stays empty.
            photo.error?.let { Text(it, color = StandColors.soft) }
        }
    }
}

/**
 * A round loupe that can be dragged over [rootBounds] and shows the [targets] under its centre at
 * 2.5 times their size. All bounds are in root coordinates; [onBounds] reports where the loupe is
 * so the surface below leaves gestures on it alone.
 */
@Composable
internal fun PhotoLoupe(
    rootBounds: Rect,
    targets: List<LensTarget>,
    brightness: Float,
    background: Color,
    onBounds: (Rect) -> Unit,
) {
    // 144 dp converted to pixels for the current density.
    val diameter = with(LocalDensity.current) { 144.dp.toPx() }
    // center stays null until the first drag, so the loupe sits at the middle of rootBounds and
    // follows it when the bounds move.
    var center by remember { mutableStateOf<Offset?>(null) }
    // Read through updated state because the drag handler is keyed on Unit.
    val area by rememberUpdatedState(rootBounds)
    val at = center ?: rootBounds.center
    // The paint is rebuilt only when brightness changes.
    val paint = remember(brightness) {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = android.graphics.ColorMatrixColorFilter(
                android.graphics.ColorMatrix().apply { setScale(brightness, brightness, brightness, 1f) },
            )
        }
    }
    Box(
        Modifier
            .offset { IntOffset((at.x - rootBounds.left - diameter / 2f).roundToInt(), (at.y - rootBounds.top - diameter / 2f).roundToInt()) }
            .size(with(LocalDensity.current) { diameter.toDp() })
            .testTag("photo-loupe")
            .clip(CircleShape)
            .border(2.dp, StandColors.amber, CircleShape)
            .onGloballyPositioned { onBounds(it.boundsInRoot()) }
            .pointerInput(Unit) {
                // Consuming the change keeps the drag from reaching other gesture handlers; the
                // centre is clamped to the area, so up to half the loupe can hang past its edge.
                detectDragGestures { change, drag ->
                    change.consume()
                    val next = (center ?: area.center) + drag
                    center = Offset(next.x.coerceIn(area.left, area.right), next.y.coerceIn(area.top, area.bottom))
                }
            },
    ) {
        // Translating to the middle, scaling by 2.5 and then shifting by -at puts the root point
        // at on the loupe's centre; a point 10 px to its right lands 25 px right of the centre.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(background)
            val canvas = drawContext.canvas.nativeCanvas
            val save = canvas.save()
            canvas.translate(size.width / 2f, size.height / 2f)
            canvas.scale(2.5f, 2.5f)
            canvas.translate(-at.x, -at.y)
            targets.forEach { target ->
                val one = canvas.save()
                canvas.clipRect(target.clipBounds.left, target.clipBounds.top, target.clipBounds.right, target.clipBounds.bottom)
                // Rotates by target.rotation degrees around the image's own centre.
                canvas.rotate(target.rotation, target.imageBounds.center.x, target.imageBounds.center.y)
                val image = target.imageBounds
                // A null source rect draws the whole bitmap, scaled into the image bounds.
                canvas.drawBitmap(target.bitmap, null, RectF(image.left, image.top, image.right, image.bottom), paint)
                canvas.restoreToCount(one)
            }
            // Restores to the outer save count, undoing the loupe transform before the Canvas
            // finishes.
            canvas.restoreToCount(save)
        }
    }
}
