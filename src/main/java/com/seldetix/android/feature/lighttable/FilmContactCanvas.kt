/*
 * Lays out a list of photos as a free-form wall, draws it on a Compose canvas, and lets the user
 * drag, pinch, pan, tap and long-press photos, with accessibility actions for each visible photo.
 * photoWallLayout turns the photos plus the overrides held in FilmCanvasState into wall-space
 * rectangles in three staggered columns. PhotoWallCanvas maps those rectangles to screen pixels
 * through origin = margin + pan and scale = fit × zoom. From the visible frames it derives overlap
 * polygons, an animated transmission per photo, prefetch and visibility lists and loupe targets,
 * then paints everything through the native canvas. FilmCanvasState is the shared state: the
 * canvas writes viewport facts back into it after each composition, and user edits go through
 * state.edit; FilmCanvasToolbar drives zoom and reset on the same state.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.seldetix.android.core.model.TableBox
import com.seldetix.android.core.model.TableGeometry
import com.seldetix.android.core.model.TableMaterial
import com.seldetix.android.core.model.TablePoint
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Width of the wall in wall units that fills the canvas, minus both margins, at zoom 1; baseScale
 * divides by it.
 */
private const val WALL_WIDTH = 600f
/**
 * Vertical gap in wall units added below each photo before the next photo in the same column
 * starts.
 */
private const val PHOTO_GAP = 14f

/**
 * An empty list returns Rect.Zero so callers measuring width or height get 0 instead of the
 * exception minOf would throw.
 */
internal fun polygonBounds(points: List<TablePoint>): Rect {
    if (points.isEmpty()) return Rect.Zero
    val left = points.minOf { it.x }
    val top = points.minOf { it.y }
    val right = points.maxOf { it.x }
    val bottom = points.maxOf { it.y }
    return Rect(left, top, right, bottom)
}

/**
 * Photo i goes into column i % 3 and stacks below the previous photo in that column. Sizes,
 * positions and rotations stored in state override the computed defaults. The result is sorted
 * into stacking order: later entries draw on top, and hit tests take the last match.
 */
internal fun photoWallLayout(
    photos: List<ViewingPhoto>,
    state: FilmCanvasState,
): List<WallPhoto> {
    // Staggered starting tops for the three columns; the array is advanced in place as each photo
    // is stacked.
    val columnTops = floatArrayOf(12f, 48f, 26f)
    return photos.mapIndexed { index, photo ->
        val column = index % 3
        // 优先使用已加载位图的尺寸；都没有时退到元数据中的尺寸。
        val referenceBitmap = photo.thumbnail ?: photo.wallDetail
        val referenceWidth = referenceBitmap?.width ?: photo.sourceWidth
        val referenceHeight = referenceBitmap?.height ?: photo.sourceHeight
        // A zero or negative dimension falls back to a square aspect, so the division below never
        // uses a zero height.
        val aspect = if (referenceWidth > 0 && referenceHeight > 0) {
            referenceWidth.toFloat() / referenceHeight.toFloat()
        } else {
            1f
        }
        // Example: 4000×3000 gives aspect 1.333, so width 170 and height 127.5; 3000×4000 gives
        // 0.75, so width 150 and height 200; 6000×2000 gives 3, so width 205 and height about
        // 68.3.
        val width = when {
            aspect > 2.5f -> 205f
            aspect < 0.8f -> 150f
            else -> 170f
        }
        val height = width / aspect
        // The column advance below uses this final size, so a resized photo also shifts the photos
        // after it in its column.
        val size = state.photoSizes[photo.key] ?: Size(width, height)
        // The jitter repeats every four photos while columns repeat every three, so consecutive
        // photos in one column get different x offsets (column 0 gets 4, 11, -7, 3).
        val jitter = floatArrayOf(4f, -7f, 3f, 11f)[index % 4]
        val top = columnTops[column]
        // Example: the first photo in column 0 starts at 12 and is 127.5 tall, so the next one in
        // that column starts at 12 + 127.5 + 14 = 153.5.
        columnTops[column] = size.height + top + PHOTO_GAP
        // The computed spot (x = column × 203 + jitter, y = column top) is passed as the default
        // to state.position, and its result becomes the top-left.
        val base = state.position(photo.key, Offset(column * 203f + jitter, top))
        // The frame keeps the index into photos rather than the key, so callers look the photo up
        // again with photos[frame.index].
        WallPhoto(index, Rect(base, size), state.rotations[photo.key] ?: 0f)
    }.sortedWith(compareBy { photo ->
        // 按 photoOrder 排序；尚未登记的照片排在后面，保持原顺序。
        state.photoOrder.indexOf(photos[photo.index].key).takeIf { it >= 0 }
            ?: (photo.index + state.photoOrder.size)
    })
}

/**
 * Maps wall coordinates to canvas pixels by scaling about the wall origin and then shifting.
 * Example: wall (100, 50) with origin (40, 40) and scale 2 gives (240, 140).
 */
private fun Rect.screen(origin: Offset, scale: Float): Rect =
    Rect(origin + topLeft * scale, size * scale)

private fun Rect.android(): RectF = RectF(left, top, right, bottom)

/**
 * Scales the image uniformly to the largest size that fits inside the gate and centres it there.
 * Example: 640×640 in a 170×127.5 gate gives scale min(0.266, 0.199) = 0.199, so a 127.5 square
 * with 21.25 left on each side.
 */
internal fun fitContactPhoto(width: Int, height: Int, gate: Rect): Rect {
    // A missing or invalid size yields an empty rectangle at the gate centre, so nothing draws and
    // nothing divides by zero.
    if (width <= 0 || height <= 0) return Rect(gate.center, Size.Zero)
    val scale = minOf(
        gate.width / width.toFloat(),
        gate.height / height.toFloat(),
    ).coerceAtLeast(0f)
    val size = Size(width * scale, height * scale)
    return Rect(gate.center - Offset(size.width / 2f, size.height / 2f), size)
}

/**
 * The lamp value runs from 0 to 1 and blends every colour and the photo brightness from dark to
 * light. With magnifierOn, detail bitmaps are preferred and a loupe is shown. The callbacks report
 * loads, opens, actions and the visible keys back to the caller.
 */
@Composable
fun PhotoWallCanvas(
    photos: List<ViewingPhoto>,
    selectedKey: String?,
    state: FilmCanvasState,
    lamp: Float,
    magnifierOn: Boolean,
    onLoad: (String) -> Unit,
    onOpen: (String) -> Unit,
    onLoadDetails: suspend (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    onActions: ((String) -> Unit)? = null,
    onVisible: (List<String>) -> Unit = {},
    enabled: Boolean = true,
) {
    val density = LocalDensity.current
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Kept as State objects, not only delegated values, so the long-running gesture coroutine can
    // read the current bounds without being restarted.
    val rootBoundsState = remember { mutableStateOf(Rect.Zero) }
    var rootBounds by rootBoundsState
    val loupeBoundsState = remember { mutableStateOf(Rect.Zero) }
    var loupeBounds by loupeBoundsState
    // Recomputed on every recomposition, so any state change moves the photos on the next frame.
    val wallPhotos = photoWallLayout(photos, state)
    // Pointer callbacks outlive a recomposition; they read the current layout.
    val latestWallPhotos = rememberUpdatedState(wallPhotos)

    // 拼接动画：进度 0→1 写入 joinFraction，结束后完成拼接。
    val joinMotion = state.joinMotion
    // Keyed on the motion: a new joinMotion cancels the running animation and starts another. The
    // identity checks stop an animation whose motion is no longer current from writing the
    // fraction.
    LaunchedEffect(joinMotion) {
        val motion = joinMotion ?: return@LaunchedEffect
        animate(
            0f,
            1f,
            animationSpec = tween(
                durationMillis = 240,
                easing = FastOutSlowInEasing,
            ),
        ) { value, _ ->
            if (state.joinMotion === motion) state.joinFraction = value
        }
        // The join is only finished if the same motion is still current when the tween ends.
        if (state.joinMotion === motion) state.finishJoin()
    }

    // Calls endDrag(false) when the canvas leaves composition or the state object is replaced.
    DisposableEffect(state) {
        onDispose { state.endDrag(false) }
    }

    val margin = with(density) { 12.dp.toPx() }
    // Example: a 1032 px wide canvas with a 31.5 px margin gives (1032 - 63) / 600 ≈ 1.615. The
    // 0.01 floor keeps the scale positive before the first measurement, when the width is 0 and
    // the result would be negative.
    val baseScale = ((canvasSize.width - margin * 2f) / WALL_WIDTH).coerceAtLeast(0.01f)
    val anchor = Offset(margin, margin)
    val origin = anchor + state.pan
    // Screen position = origin + wall position × scale; tap handlers and SideEffect use the
    // inverse of this mapping.
    val scale = baseScale * state.zoom

    val viewport = Rect(Offset.Zero, Size(canvasSize.width.toFloat(), canvasSize.height.toFloat()))
    // Runs after each successful composition and publishes the viewport centre, anchor and fit
    // scale into state.
    SideEffect {
        state.focus = viewport.center
        state.origin = anchor
        state.viewportFit = baseScale
        if (canvasSize.width > 0 && canvasSize.height > 0) {
            // Inverse mapping of the canvas corners into wall coordinates; it is skipped until the
            // canvas has a real size.
            val topLeft = (Offset.Zero - origin) / scale
            val bottomRight = (Offset(canvasSize.width.toFloat(), canvasSize.height.toFloat()) - origin) / scale
            state.exportViewport = TableBox(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)
            // 导出时的边缘渐隐宽度，换算到照片墙坐标
            state.exportFade = with(density) { 12.dp.toPx() } / scale
        }
        val knownWallOrder = state.photoOrder
        // Keys not yet in photoOrder are appended in list order, and existing entries keep their
        // place. Before this runs, photoWallLayout already sorts unregistered photos after the
        // registered ones.
        photos.map(ViewingPhoto::key).filterNot(knownWallOrder::contains).forEach { knownWallOrder.add(it) }
    }
    // Culls frames whose outer rectangle on screen misses the viewport. Order is kept, so the
    // index in visibleFrames is still draw order and indexes overlapPolygons and
    // overlapTransmission.
    val visibleFrames = wallPhotos.filter { photo ->
        val screen = photo.outer().screen(origin, scale)
        screen.overlaps(viewport)
    }

    // 每张照片与排在它前面的照片之间的重叠多边形。
    val overlapPolygons = visibleFrames.mapIndexed { index, photo ->
        visibleFrames.take(index).mapNotNull { other ->
            val overlap = if (photo.outer().overlaps(other.outer())) {
                // 都未旋转时用轴对齐交集，否则求多边形交集并丢弃面积过小的结果。
                if (photo.rotation == 0f && other.rotation == 0f) {
                    // Unrotated pairs need only the rectangle intersection, turned into a polygon
                    // with rotation 0.
                    val intersection = photo.bounds.intersect(other.bounds)
                    TableGeometry.corners(
                        intersection.left,
                        intersection.top,
                        intersection.width,
                        intersection.height,
                        0f,
                    )
                } else {
                    // The area threshold drops slivers from rotated pairs that merely touch.
                    TableGeometry.intersect(photo.polygon, other.polygon).takeIf {
                        TableGeometry.area(it) > 0.001f
                    }
                }
            } else {
                null
            }
            overlap
        }
    }
    // key() ties each animation to the photo key rather than to its position in the list, so
    // culling or reordering does not pass one photo's animation to another.
    val overlapTransmission = visibleFrames.mapIndexed { index, frame ->
        key(photos[frame.index].key) {
            val overlap = overlapPolygons[index]
            // Uses the narrower side of each overlap's bounds in screen pixels and takes the
            // widest overlap. Example: a 30×10 overlap at scale 2 gives 20 px; no overlaps give 0.
            val maximumWidth = overlap.maxOfOrNull { polygon ->
                val polygonBounds = polygonBounds(polygon)
                min(polygonBounds.width, polygonBounds.height) * scale
            } ?: 0f
            animateFloatAsState(
                targetValue = TableMaterial.transmission(maximumWidth, with(density) { 12.dp.toPx() }),
                animationSpec = tween(120),
                label = "overlap-transmission",
            ).value
        }
    }
    // The pointer-input blocks restart only on state, canvasSize and enabled, so they reach the
    // current photos and callbacks through these holders.
    val latestPhotosState = rememberUpdatedState(photos)
    val latestPhotos by latestPhotosState
    val latestOpen by rememberUpdatedState(onOpen)
    val latestLoadDetails by rememberUpdatedState(onLoadDetails)
    val latestActions by rememberUpdatedState(onActions)

    // 离视口中心最近、缩略图清晰度不够的至多 4 张照片，稍等片刻后加载细节图。
    val detailPrefetchKeys = visibleFrames
        .filter { frame ->
            val photo = photos[frame.index]
            val image = photo.thumbnail
            // A missing thumbnail is treated as 640×640 when judging sharpness.
            val imageWidth = image?.width ?: 640
            val imageHeight = image?.height ?: 640
            val contactFrame = fitContactPhoto(imageWidth, imageHeight, frame.bounds)
            // Photos that cannot be refined are never prefetched.
            if (photo.canRefine) {
                // This is the photo's longer side in screen pixels, scaled by 2.5 when the magnifier is on. A
                // 640 px thumbnail in a 170-wide frame at scale 1.68 and zoom 3 shows at about 857
                // px, which is above 704, so it is prefetched.
                val contactScale = max(contactFrame.width, contactFrame.height) * scale * if (magnifierOn) 2.5f else 1f
                // Prefetch only when the displayed side exceeds the image's longer side by more
                // than 10%.
                contactScale > max(imageWidth, imageHeight) * 1.1f
            } else {
                false
            }
        }
        .sortedBy { frame ->
            val center = frame.bounds.screen(origin, scale).center
            (center - viewport.center).getDistanceSquared()
        }
        .take(4)
        .map { frame -> photos[frame.index].key }
    // Keyed on the list, so a change within 140 ms cancels the pending request, and only a list
    // that stays the same gets loaded.
    LaunchedEffect(detailPrefetchKeys) {
        if (detailPrefetchKeys.isEmpty()) return@LaunchedEffect
        delay(140)
        latestLoadDetails(detailPrefetchKeys)
    }

    // Linear blend: lamp 0 gives the dark colour and lamp 1 the light one.
    val background = lerp(Color(0xFF171819), Color(0xFFF3F0E8), lamp)

    // 照片滤镜：随 lamp 调整亮度并加入暖色偏移。
    val dimPaint = remember(lamp) {
        // Brightness runs from 0.075 at lamp 0 to 1 at lamp 1. The warm offsets are
        // in 0–255 channel units, so they shift the colour by at most 1.5 levels.
        val b = 0.925f * lamp + 0.075f
        // Each colour row scales its channel by b and adds a warm offset; the alpha row passes
        // alpha through unchanged.
        val warm = 1 - lamp
        // Rebuilt only when lamp changes. Its alpha is changed per draw below, so every path that
        // changes it must set it again before drawing.
        val needPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        b, 0f, 0f, 0f, 1.5f * warm,
                        0f, b, 0f, 0f, 1.2f * warm,
                        0f, 0f, b, 0f, warm * 0.8f,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        }
        needPaint
    }
    // Fill used for photos that have no usable bitmap yet.
    val paperPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    // One Path is reused for every frame and reset before each frame's overlaps are added.
    val shapePath = remember { Path() }
    val joinPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
        }
    }

    val visibleKeys = visibleFrames.map { frame -> latestPhotos[frame.index].key }
    // Restarts whenever the set of visible keys changes: it reports the visible keys, then
    // requests a load for each one.
    LaunchedEffect(visibleKeys) {
        onVisible(visibleFrames.map { frame -> latestPhotos[frame.index].key })
        visibleFrames.forEach { frame ->
            onLoad(latestPhotos[frame.index].key)
        }
    }

    // Loupe targets are expressed in root coordinates: the fitted photo rectangle and the outer
    // shape clipped to the canvas bounds in root.
    val loupeTargets = visibleFrames.mapNotNull { frame ->
        val photo = photos[frame.index]
        val detail = wallBitmap(state, magnifierOn, photo) ?: return@mapNotNull null
        val photoBounds = fitContactPhoto(detail.width, detail.height, frame.bounds)
            .screen(origin, scale)
            .translate(rootBounds.topLeft)
        val shape = frame.outer().screen(origin, scale).translate(rootBounds.topLeft)
        LensTarget(detail, photoBounds, shape.intersect(rootBounds), frame.rotation)
    }
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { canvasSize = it }
            .onGloballyPositioned { rootBounds = it.boundsInRoot() }
            .semantics {
                contentDescription = "照片墙"
                stateDescription = "自由摆放照片，画布缩放 ${(state.zoom * 100).roundToInt()}%，靠边吸附，重叠透光"
                // Zoom is reported as progress in 0.35..6. setProgress turns the requested
                // absolute zoom into a factor about the viewport centre. Example: zoom 2 and value
                // 3 give factor 1.5.
                progressBarRangeInfo = ProgressBarRangeInfo(state.zoom, 0.35f..6f)
                setProgress { value ->
                    state.edit {
                        state.transform(
                            viewport.center,
                            Offset.Zero,
                            value.coerceIn(0.35f, 6f) / state.zoom,
                            anchor,
                        )
                    }
                    true
                }
                scrollBy { horizontal, vertical ->
                    state.edit { state.move(Offset(-horizontal, -vertical)) }
                    true
                }
            }
            // 单指拖动命中的照片，其余情况平移/缩放画布；落在放大镜上的手势不处理。
            .pointerInput(state, canvasSize, enabled) {
                // One drag, pinch or pan is one gesture and so one undo step.
                awaitEachGesture {
                    // The gesture handler receives State holders, so it reads current bounds,
                    // layout and photos. anchor and baseScale are captured when the block starts;
                    // the canvasSize key restarts it when they can change.
                    awaitPhotoWallGesture(enabled, anchor, state, baseScale, density, loupeBoundsState, rootBoundsState, latestWallPhotos, latestPhotosState)
                }
            }
            // 双击缩放/复位画布，长按打开照片操作，单击打开照片。
            .pointerInput(state, canvasSize, enabled) {
                detectTapGestures(
                    onDoubleTap = { tapPoint ->
                        if (enabled && !loupeBounds.contains(tapPoint + rootBounds.topLeft)) {
                            state.edit {
                                state.transform(
                                    tapPoint,
                                    Offset.Zero,
                                    (if (state.zoom < 1.5f) 2.2f else 1f) / state.zoom,
                                    anchor,
                                )
                            }
                        }
                    },
                    onLongPress = { pressPoint ->
                        if (enabled && !loupeBounds.contains(pressPoint + rootBounds.topLeft)) {
                            // Inverse of the wall mapping. Example: press (240, 140), anchor (40,
                            // 40), no pan, scale 2 gives (100, 50). lastOrNull picks the topmost
                            // photo, because the list is in draw order.
                            val wallPoint = (pressPoint - anchor - state.pan) / (baseScale * state.zoom)
                            val photo = latestWallPhotos.value.lastOrNull { it.contains(wallPoint) }
                            if (photo != null) {
                                latestActions?.invoke(latestPhotos[photo.index].key)
                            }
                        }
                    },
                    onTap = { tapPoint ->
                        if (enabled && !loupeBounds.contains(tapPoint + rootBounds.topLeft)) {
                            val wallPoint = (tapPoint - anchor - state.pan) / (baseScale * state.zoom)
                            val photo = latestWallPhotos.value.lastOrNull { it.contains(wallPoint) }
                            if (photo != null) {
                                latestOpen(latestPhotos[photo.index].key)
                            }
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Base fill, then a radial glow centred at 40% of the height that fades into the
            // background.
            drawRect(background)
            drawRect(
                Brush.radialGradient(
                    listOf(lerp(Color(0xFF22201D), Color(0xFFFFFDF5), lamp), background),
                    center = center.copy(y = 0.4f * size.height),
                    radius = max(size.width, size.height) * 0.85f,
                ),
            )
            val canvas = drawContext.canvas.nativeCanvas

            // Rotates about the frame centre and mirrors horizontally when the placement is
            // flipped. Save and restore keep these transforms from leaking into the next photo.
            fun drawPhoto(frame: WallPhoto, bitmap: Bitmap?, rect: Rect) {
                val photoSave = canvas.save()
                canvas.rotate(frame.rotation, frame.bounds.center.x, frame.bounds.center.y)
                if (state.placement(photos[frame.index].key).flipped) canvas.scale(-1f, 1f, frame.bounds.center.x, frame.bounds.center.y)
                canvas.drawBitmap(requireNotNull(bitmap), null, rect.android(), dimPaint)
                canvas.restoreToCount(photoSave)
            }

            // The wall transform is applied once, so everything drawn until the restore uses wall
            // units.
            val save = canvas.save()
            canvas.translate(origin.x, origin.y)
            canvas.scale(scale, scale)
            visibleFrames.forEachIndexed { index, frame ->
                val bitmap = wallBitmap(state, magnifierOn, photos[frame.index])
                // Every overlap polygon of this frame becomes a closed subpath of one path, used
                // below as a clip.
                shapePath.reset()
                overlapPolygons[index].forEach { polygon ->
                    shapePath.moveTo(polygon.first().x, polygon.first().y)
                    polygon.drop(1).forEach { point ->
                        shapePath.lineTo(point.x, point.y)
                    }
                    shapePath.close()
                }
                if (bitmap != null) {
                    val photoRect = fitContactPhoto(bitmap.width, bitmap.height, frame.bounds)
                    // Without overlaps the photo draws once at full opacity. Otherwise it draws
                    // twice: opaque outside the overlaps, then inside them with alpha from the
                    // transmission. Example: transmission 0.4 gives alpha 102.
                    if (overlapPolygons[index].isEmpty()) {
                        dimPaint.alpha = 255
                        drawPhoto(frame, bitmap, photoRect)
                    } else {
                        // 重叠区域外正常绘制，重叠区域内按透光度绘制
                        val outside = canvas.save()
                        canvas.clipOutPath(shapePath)
                        dimPaint.alpha = 255
                        drawPhoto(frame, bitmap, photoRect)
                        canvas.restoreToCount(outside)
                        val inside = canvas.save()
                        canvas.clipPath(shapePath)
                        dimPaint.alpha = (overlapTransmission[index] * 255).roundToInt()
                        drawPhoto(frame, bitmap, photoRect)
                        canvas.restoreToCount(inside)
                    }
                } else {
                    // The placeholder gets the same rotation as a photo but no flip.
                    paperPaint.color = lerp(Color(0xFF242424), Color(0xFFE2DED5), lamp).toArgb()
                    paperPaint.alpha = 255
                    val paperSave = canvas.save()
                    canvas.rotate(frame.rotation, frame.bounds.center.x, frame.bounds.center.y)
                    canvas.drawRect(frame.bounds.android(), paperPaint)
                    canvas.restoreToCount(paperSave)
                }
            }
            // Restores full alpha, because dimPaint is shared with later draws.
            dimPaint.alpha = 255

            // 拼接预览或拼接动画中的接缝线
            val join = state.joinPreview ?: state.joinMotion?.join
            if (join != null) {
                // A preview draws at 75% opacity. During a motion the seam fades as joinFraction
                // goes from 0 to 1. Example: fraction 0.25 gives alpha 191.
                val seamAlpha = if (state.joinPreview != null) 0.75f else 1f - state.joinFraction
                joinPaint.color = lerp(StandColors.amber, StandColors.brown, lamp).toArgb()
                joinPaint.alpha = (255 * seamAlpha).roundToInt()
                // Divided by scale so the seam stays 1.5 dp wide after the canvas scale is
                // applied.
                joinPaint.strokeWidth = with(density) { 1.5.dp.toPx() } / scale
                canvas.drawLine(join.seamStart.x, join.seamStart.y, join.seamEnd.x, join.seamEnd.y, joinPaint)
            }
            canvas.restoreToCount(save)
        }
        // 每张可见照片一个无障碍节点。
        visibleFrames.forEach { frame ->
            val photo = photos[frame.index]
            // Each node covers the photo's screen rectangle clipped to the viewport; nodes under 1
            // px in either direction are skipped.
            val bounds = frame.outer().screen(origin, scale).intersect(viewport)
            if (bounds.width < 1f || bounds.height < 1f) return@forEach
            Box(
                Modifier
                    .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() })
                    .semantics {
                        contentDescription = "查看第 ${frame.index + 1} 张 ${photo.name}"
                        selected = photo.key == selectedKey
                        stateDescription = (if (photo.key == selectedKey) "当前照片，" else "") +
                            "完整原比例，" + photo.sourceFormat + "，" + photo.sourceWidth +
                            " × " + photo.sourceHeight +
                            (if (overlapPolygons[visibleFrames.indexOf(frame)].isNotEmpty()) "，叠片透光" else "")
                        onClick(label = "沉浸观看") {
                            onOpen(photo.key)
                            true
                        }
                        customActions = listOf(
                            CustomAccessibilityAction("调整摆放") {
                                onActions?.invoke(photo.key)
                                onActions != null
                            },
                            CustomAccessibilityAction("向左移动照片") {
                                // Each move action shifts the photo by 20 wall units in one
                                // undoable edit.
                                state.edit { state.movePhoto(photo.key, frame.bounds.topLeft, Offset(-20f, 0f)) }
                                true
                            },
                            CustomAccessibilityAction("向右移动照片") {
                                state.edit { state.movePhoto(photo.key, frame.bounds.topLeft, Offset(20f, 0f)) }
                                true
                            },
                            CustomAccessibilityAction("向上移动照片") {
                                state.edit { state.movePhoto(photo.key, frame.bounds.topLeft, Offset(0f, -20f)) }
                                true
                            },
                            CustomAccessibilityAction("向下移动照片") {
                                state.edit { state.movePhoto(photo.key, frame.bounds.topLeft, Offset(0f, 20f)) }
                                true
                            },
                            CustomAccessibilityAction("吸附到相邻照片") {
                                // Searches every wall photo for a join within 32 dp, converted to
                                // wall units. Example: 84 px at scale 2 is 42 units. Returning
                                // false tells the accessibility service that no neighbour was
                                // found.
                                val moved = WallFrame(photo.key, frame.bounds, frame.rotation)
                                val frames = wallPhotos.map { other ->
                                    WallFrame(photos[other.index].key, other.bounds, other.rotation)
                                }
                                val join = findWallJoin(moved, frames, with(density) { 32.dp.toPx() } / scale)
                                if (join != null) {
                                    // The zero move, the join preview and endDrag(true) run inside
                                    // one edit, so the snap counts as one step.
                                    state.edit {
                                        state.movePhoto(photo.key, frame.bounds.topLeft, Offset.Zero)
                                        state.previewJoin(join)
                                        state.endDrag(true)
                                    }
                                    true
                                } else {
                                    false
                                }
                            },
                        )
                    },
            )
        }
        // magnifierOn 时显示放大镜。
        if (magnifierOn && loupeTargets.isNotEmpty()) {
            // The brightness passed here uses the same formula as dimPaint. The callback records
            // the loupe's bounds, so gestures inside the loupe are ignored.
            PhotoLoupe(
                rootBounds,
                loupeTargets,
                0.925f * lamp + 0.075f,
                background,
                { loupeBounds = it },
            )
        }
    }
}

/**
 * Recycled bitmaps are never returned. Example: at zoom 1 with the magnifier off, the thumbnail is
 * used even when a detail bitmap is loaded.
 */
private fun wallBitmap(
    state: FilmCanvasState,
    magnifierOn: Boolean,
    photo: ViewingPhoto,
): Bitmap? {
    // 放大超过 1.05 倍或 magnifierOn 时优先用 wallDetail，否则（或已回收时）退回缩略图。
    val needDetail = state.zoom > 1.05f || magnifierOn
    val full = photo.wallDetail
    if (needDetail && full != null && !full.isRecycled) return full
    val thumb = photo.thumbnail
    return if (thumb != null && !thumb.isRecycled) thumb else null
}

/**
 * Toolbar for the wall: a status label, zoom out, a reset button showing the zoom percent, and
 * zoom in.
 */
@Composable
fun FilmCanvasToolbar(
    state: FilmCanvasState,
    lightOn: Boolean,
    modifier: Modifier = Modifier,
) {
    val stand = StandColors
    // The text colour flips with the light so it stays readable against the table.
    val onTable = if (lightOn) stand.ink else stand.white
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Shows the release hint while a join preview is pending.
        Text(
            if (state.joinPreview != null) "松手拼接" else "靠边吸附 · 重叠透光",
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = if (lightOn) StandColors.muted else StandColors.soft,
            style = MaterialTheme.typography.labelSmall,
        )
        // Steps of 0.8 and 1.25 undo each other exactly. The buttons disable at the same 0.35 and
        // 6 limits the semantics range reports.
        IconButton(
            onClick = { state.zoomBy(0.8f) },
            enabled = state.zoom > 0.35f,
        ) { Text("-", color = onTable) }
        TextButton(
            onClick = { state.reset() },
            modifier = Modifier
                .widthIn(min = 64.dp)
                .semantics { contentDescription = "重置画布" },
        ) { Text("${(state.zoom * 100).roundToInt()}%", color = onTable) }
        IconButton(
            onClick = { state.zoomBy(1.25f) },
            enabled = state.zoom < 6f,
        ) {
            Icon(
                Icons.Rounded.Add,
                contentDescription = "放大画布",
                tint = onTable,
            )
        }
    }
}
