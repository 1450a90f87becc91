/*
 * Builds the home screen of the photo-developing app from one EditorViewModel, with a top bar, a
 * lead section that shows either the current photo or an empty placeholder, and a session strip of
 * all loaded photos. Every navigation action is passed in as a callback, so these composables only
 * read the model and report clicks, and never navigate themselves. The import, viewing-stand,
 * add-photo and most bar buttons are disabled while the model is busy, exporting or batch
 * exporting. A smart-develop sheet can be opened from the top bar and from the entry inside the
 * lead section. Each of the two opening points keeps its own visibility flag.
 */
package com.seldetix.android.feature.home

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.engine.EngineClient
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.smartdevelop.SmartDevelopEntry
import com.seldetix.android.feature.smartdevelop.SmartDevelopSheet
import com.seldetix.android.ui.components.captureClock
import com.seldetix.android.ui.components.captureReadouts
import com.seldetix.android.ui.components.rememberSourcePhotoInfo
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Root of the home screen. It chooses between the session layout and the empty layout only by
 * vm.hasPhoto, and it hands every click straight to the caller's callbacks.
 */
@Composable
fun HomeScreen(
    vm: EditorViewModel,
    onImportPhotos: () -> Unit,
    onAddPhotos: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenViewingStand: () -> Unit,
    onOpenTestImage: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSavedPhotos: () -> Unit,
    onBack: () -> Unit = {}
) {
    // Plain remember, so this flag is lost on configuration change. It is separate from the flag
    // inside HomeLead that drives the second sheet.
    var showDevelopSheet by remember { mutableStateOf(false) }
    // Shows the rendered result once one exists and falls back to the undeveloped source. When
    // both are null, HomeLead shows the empty placeholder.
    val previewBitmap = vm.rendered ?: vm.sourceBitmap
    Scaffold(
        topBar = {
            HomeScreenBar(
                model = vm,
                onBack = onBack,
                onOpenTestImage = onOpenTestImage,
                onOpenAbout = onOpenAbout,
                onOpenSavedPhotos = onOpenSavedPhotos,
                onDevelopClick = { showDevelopSheet = true }
            )
            if (showDevelopSheet) {
                // Placed inside the topBar slot, so the sheet is composed only while the flag set
                // by the bar button is true. Dismissing the sheet clears that flag.
                SmartDevelopSheet(vm = vm, onDismiss = { showDevelopSheet = false })
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                HomeLead(
                    model = vm,
                    bitmap = previewBitmap,
                    onImportPhotos = onImportPhotos,
                    onOpenEditor = onOpenEditor,
                    onOpenViewingStand = onOpenViewingStand,
                    modifier = Modifier.fillMaxWidth()
                )

                // The session strip appears only when a photo is loaded. Otherwise the weighted
                // spacer takes all leftover height, which pushes the engine footnote to the bottom
                // of the column.
                if (vm.hasPhoto) {
                    HomeSession(
                        model = vm,
                        onAddPhotos = onAddPhotos,
                        onOpenEditor = onOpenEditor
                    )
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                    HomeEngineFootnote(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Upper bound for the height of the empty-state card in HomeLead.
 */
internal val HomePhotoPreviewMaxHeight = 300.dp
/**
 * Lower bound for the same card, so the empty placeholder never collapses below 224dp even when it
 * has little content.
 */
internal val HomeHeroCardMinHeight = 224.dp

@Composable
private fun HomeLead(
    model: EditorViewModel,
    bitmap: Bitmap?,
    onImportPhotos: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenViewingStand: () -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberSaveable lets this sheet flag survive configuration changes. It is independent of
    // showDevelopSheet in HomeScreen.
    var showDevelopSheet by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (model.hasPhoto) "让光，慢慢显影。" else "从一张照片开始",
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (model.hasPhoto) {
                Text(
                    text = "数字暗房 / ${(model.currentIndex + 1).toString().padStart(2, '0')}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The hint line is shown only while no photo is loaded.
        if (!model.hasPhoto) {
            Text(
                text = if (model.hasPhoto) {
                    "当前工作台 · ${model.photos.size.coerceAtLeast(1)} 张照片"
                } else {
                    "把照片放上工作台，选择胶片与相纸，开始显影。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Both conditions must hold for the preview to appear. If hasPhoto is true but bitmap is
        // still null, the else branch shows the empty card instead.
        if (model.hasPhoto && bitmap != null) {
            // The display name is the first photoInfo pair whose key matches the filename label.
            // It is null when no pair matches.
            val sourceInfo = rememberSourcePhotoInfo(
                uri = model.currentUri,
                name = model.photoInfo.firstOrNull { it.first == "文件名" }?.second,
                raw = model.currentIsRaw
            )
            // Crop fills a fixed 1.4:1 frame, so the edges of other aspect ratios are cut off.
            // Tapping the image opens the editor.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "继续显影",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.4f)
                    .clip(TheiaShapes.panel)
                    .clickable(role = Role.Button, onClick = onOpenEditor),
                contentScale = ContentScale.Crop
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Looks up the selected film and paper by the ids stored in params. When an id
                    // matches no entry, a generic label is shown instead of a name.
                    val filmName = model.films.firstOrNull { it.id == model.params.filmId }?.name ?: "胶片"
                    val paperName = model.papers.firstOrNull { it.id == model.params.paperId }?.name ?: "相纸"
                    Text(
                        text = "$filmName / $paperName",
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The capture time is shown only when captureClock returns a value for this
                    // photoInfo.
                    captureClock(model.photoInfo)?.let { clock ->
                        Text(
                            text = clock,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "首页照片参数" },
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = sourceInfo.detail,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(Modifier.weight(1f))
                        // Prefers the original-size entry from photoInfo. Without it, the preview
                        // bitmap's own size is shown, for example "预览 1200 × 857".
                        Text(
                            text = model.photoInfo.firstOrNull { it.first == "原始尺寸" }?.second
                                ?: "预览 ${bitmap.width} × ${bitmap.height}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // The readout row is added only when there is at least one readout. The row
                    // scrolls horizontally, so a long list stays on one line instead of wrapping.
                    if (captureReadouts(model.photoInfo).isNotEmpty()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            captureReadouts(model.photoInfo).forEach { readout ->
                                Text(
                                    text = readout,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // The card grows with its content between 224dp and 300dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = HomeHeroCardMinHeight, max = HomePhotoPreviewMaxHeight),
                shape = TheiaShapes.control,
                color = MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                EmptyPhotoContent()
            }
        }
        // This entry opens the sheet guarded at the end of HomeLead, not the one owned by
        // HomeScreen.
        SmartDevelopEntry(
            vm = model,
            onOpen = { showDevelopSheet = true }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With weights 1.15 and 1, the import button takes about 53% of the width left after
            // the 10dp gap. The viewing-stand button takes the rest.
            Button(
                onClick = onImportPhotos,
                modifier = Modifier
                    .weight(1.15f)
                    .heightIn(min = 52.dp),
                enabled = !model.busy && !model.isExporting && !model.isBatchExporting,
                shape = TheiaShapes.control
            ) {
                ImportButtonContent()
            }
            // The tonal button's semantics description comes from OpenViewingStandDescription
            // rather than from its visible label.
            FilledTonalButton(
                onClick = onOpenViewingStand,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = OpenViewingStandDescription },
                enabled = !model.busy && !model.isExporting && !model.isBatchExporting,
                shape = TheiaShapes.control,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                ViewingStandButtonContent()
            }
        }
        Text(
            text = "通过 Android 照片选择器导入，仅读取你选择的照片。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Composed after the Column, outside it, so the sheet is not laid out as one of the column's
    // spaced children.
    if (showDevelopSheet) {
        SmartDevelopSheet(vm = model, onDismiss = { showDevelopSheet = false })
    }
}

/**
 * Session strip for the loaded photos. It shows a count, an add button and a horizontally
 * scrolling row of thumbnails that keeps the current photo in view.
 */
@Composable
private fun HomeSession(
    model: EditorViewModel,
    onAddPhotos: () -> Unit,
    onOpenEditor: () -> Unit
) {
    // The list state is created here and read by both the effect and the LazyRow, which lets the
    // effect inspect and scroll the row.
    val sessionListState = rememberLazyListState()
    // Restarts whenever the current index or the photo count changes. A new selection or a newly
    // added photo can therefore bring the current item into view.
    LaunchedEffect(model.currentIndex, model.photos.size) {
        // An index outside photos.indices, such as 0 on an empty list, ends the effect without
        // scrolling.
        val targetIndex = model.currentIndex.takeIf { it in model.photos.indices } ?: return@LaunchedEffect
        // 当前照片未完整显示在视口内时才滚动到该项
        val currentVisible = sessionListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }
        // Fully visible means the item starts at or after the viewport start and ends at or before
        // the viewport end. With a viewport of 0..1000, an item at offset 900 with size 160 ends
        // at 1060, so it counts as not fully visible. An item missing from visibleItemsInfo gives
        // null and also counts as not visible.
        val isFullyVisible = currentVisible?.let {
            it.offset >= sessionListState.layoutInfo.viewportStartOffset &&
                (it.offset + it.size) <= sessionListState.layoutInfo.viewportEndOffset
        } ?: false
        if (!isFullyVisible) {
            // scrollToItem jumps without animation and places the target at the start of the
            // viewport.
            sessionListState.scrollToItem(targetIndex)
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "当前会话",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.weight(1f))
            Text(
                "${model.photos.size} 张照片",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            TextButton(
                onClick = onAddPhotos,
                enabled = !model.busy && !model.isExporting && !model.isBatchExporting
            ) {
                AddPhotosButtonContent()
            }
        }
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = HomeSessionPhotoListDescription },
            state = sessionListState,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys are the URI strings. Compose requires keys in one lazy list to be unique, so
            // photos must not contain the same URI twice. The item's URI is not used here; only
            // its index is passed on.
            itemsIndexed(model.photos, key = { _, uri -> uri.toString() }) { index, _ ->
                HomeSessionPhotoItem(model.photos, model, onOpenEditor, index)
            }
        }
        Text(
            text = "编辑参数自动保留。点击照片继续显影，完成后导出成片。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Semantics descriptions for the viewing-stand button and the session list, kept as constants so
 * that each name is defined in one place.
 */
private const val OpenViewingStandDescription = "打开观景台"
private const val HomeSessionPhotoListDescription = "首页会话照片列表"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreenBar(
    model: EditorViewModel,
    onBack: () -> Unit,
    onOpenTestImage: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSavedPhotos: () -> Unit,
    onDevelopClick: () -> Unit
) {
    // One flag gates saved photos, smart develop and test image. The About button ignores it and
    // stays enabled even during export.
    val enabled = !model.busy && !model.isExporting && !model.isBatchExporting
    TopAppBar(
        title = { Text("Theia", fontWeight = FontWeight.SemiBold) },
        actions = {
            TextButton(onClick = onOpenSavedPhotos, enabled = enabled) { Text("已存照片") }
            TextButton(onClick = onDevelopClick, enabled = enabled) { Text("智能显影") }
            TextButton(onClick = onOpenTestImage, enabled = enabled) { Text("测试图") }
            TextButton(onClick = onOpenAbout) { Text("关于") }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
    )
}

/**
 * Footnote shown only in the empty state.
 */
@Composable
private fun HomeEngineFootnote(modifier: Modifier = Modifier) {
    // remember caches EngineClient.buildInfo() for as long as this footnote stays in the
    // composition, so it is not called on every recomposition. Long text is cut at two lines with
    // an ellipsis.
    Text(
        text = remember { EngineClient.buildInfo() },
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun EmptyPhotoContent() {
    // fillMaxSize together with centered arrangement puts the two lines in the middle of the card,
    // whose size is set by the Surface's height bounds.
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("工作台是空的", style = MaterialTheme.typography.titleMedium)
        Text(
            "导入照片后在这里预览",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ImportButtonContent() {
    Text("导入照片", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ViewingStandButtonContent() {
    Text("观景台", maxLines = 1)
}

@Composable
private fun AddPhotosButtonContent() {
    Text("添加照片")
}

/**
 * Passes the full list, the model and the editor callback to SessionThumbnailContent, then calls
 * the function it returns with this LazyItemScope and the item index.
 */
@Composable
private fun LazyItemScope.HomeSessionPhotoItem(
    items: List<Uri>,
    vm: EditorViewModel,
    onOpenEditor: () -> Unit,
    index: Int
) = SessionThumbnailContent(items, vm, onOpenEditor)(this, index)
