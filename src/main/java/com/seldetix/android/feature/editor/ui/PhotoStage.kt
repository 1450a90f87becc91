/*
 * Renders two Compose views of the editor's photo list, both reading EditorViewModel state and
 * sending picks back through selectPhoto. EditorPhotoStrip is a compact bar with a counter button,
 * a horizontally scrolling strip of thumbnails, and buttons for smart develop and adding photos.
 * PhotoStage is a larger panel with a header, then either an empty-state hint or a strip of bigger
 * cards with a navigation footer, an overflow menu and an info dialog. Each view keeps its own
 * LazyListState and runs the same effect keyed on the current index and photo count. Cell pictures
 * come from the thumbnailFor extension, which also starts a load when no bitmap is cached yet.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Compact top bar of the editor. The three callbacks only forward clicks to the caller, while a
 * tapped cell goes straight to vm.selectPhoto. The counter, highlight and tints all recompose from
 * view-model state (currentIndex, photos, busy flags, smartAutoEnabled), with no local copies.
 */
@Composable
fun EditorPhotoStrip(
    vm: EditorViewModel,
    onAddPhotos: () -> Unit,
    onManagePhotos: () -> Unit,
    onSmartDevelop: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Any of the three flags blocks input: cells and the add button are disabled, yet the smart
    // develop button below stays clickable.
    val busy = vm.busy || vm.isExporting || vm.isBatchExporting
    // The strip's scroll position lives here, not in the view model; the effect below reads this
    // state's last layout and animates it.
    val stripListState = rememberLazyListState()
    val colors = MaterialTheme.colorScheme
    // Short screens get tighter sizes. For example, a reported height of 411 dp is compact and
    // yields 4 dp vertical padding, 64 dp cells and 46 dp pictures instead of 6, 68 and 50.
    val compactHeight = LocalConfiguration.current.screenHeightDp < 500
    // Scroll the strip so that the current photo is fully visible.
    LaunchedEffect(vm.currentIndex, vm.photos.size) {
        // Skips any index outside the list, such as a stale index after photos shrank or any index
        // when the list is empty, so animateScrollToItem is only asked for a real item.
        if (vm.currentIndex !in vm.photos.indices) return@LaunchedEffect
        // Layout info describes the last measured pass; a cell that is off screen is absent from
        // visibleItemsInfo and gives null here.
        val visibleItem = stripListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == vm.currentIndex }
        val itemStart = visibleItem?.offset
        // Offsets are pixels relative to the viewport; a cell at offset -20 with size 200 spans
        // -20 to 180.
        val itemEnd = visibleItem?.let { it.offset + it.size }
        val viewportStart = stripListState.layoutInfo.viewportStartOffset
        val viewportEnd = stripListState.layoutInfo.viewportEndOffset
        // With viewportStart 0, the cell in the example above starts before the viewport and
        // triggers a scroll; a null (off-screen) cell always does.
        if (visibleItem == null ||
            itemStart == null ||
            itemEnd == null ||
            itemStart < viewportStart ||
            itemEnd > viewportEnd
        ) {
            // Brings the selected cell to the start of the strip; if the index or count changes
            // mid-animation, the effect is cancelled and restarted with the new keys.
            stripListState.animateScrollToItem(vm.currentIndex)
        }
    }
    // One content description covers the whole bar; vertical padding shrinks on compact screens.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surfaceContainerLow)
            .padding(horizontal = 8.dp, vertical = if (compactHeight) 4.dp else 6.dp)
            .semantics { contentDescription = "顶部照片工作台" },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed at 56 dp wide with no inner padding; the minimum 48 dp height keeps a standard
        // touch target.
        TextButton(
            onClick = onManagePhotos,
            modifier = Modifier
                .width(56.dp)
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "管理照片工作台" },
            contentPadding = PaddingValues(0.dp)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("照片", style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
                // Converts the 0-based index to 1-based, so index 2 of five photos shows 3/5.
                Text(
                    "${vm.currentIndex + 1}/${vm.photos.size}",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // weight(1f) gives the list the width left beside the fixed button and the two 48 dp icon
        // buttons; selectableGroup groups the Tab-role cells for accessibility.
        LazyRow(
            state = stripListState,
            modifier = Modifier
                .weight(1f)
                .selectableGroup()
                .semantics { contentDescription = "编辑照片列表" },
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are the uri strings, so each uri in vm.photos must be distinct, because lazy
            // lists reject duplicate keys. Keying by uri also lets a cell keep its item state when
            // photos are reordered or removed.
            itemsIndexed(vm.photos, key = { _, uri -> uri.toString() }) { index, uri ->
                Surface(
                    shape = MaterialTheme.shapes.small,
                    tonalElevation = if (index == vm.currentIndex) 2.dp else 0.dp,
                    border = BorderStroke(
                        width = if (index == vm.currentIndex) 2.dp else 1.dp,
                        color = if (index == vm.currentIndex) colors.primary else colors.outlineVariant
                    ),
                    modifier = Modifier
                        .selectable(
                            selected = index == vm.currentIndex,
                            enabled = !busy,
                            role = Role.Tab,
                            onClick = { vm.selectPhoto(index) }
                        )
                        .semantics(mergeDescendants = true) {
                            // Merged semantics give the whole cell one spoken description, current
                            // or selectable plus the 1-based position, so the image inside needs
                            // none of its own.
                            contentDescription =
                                if (index == vm.currentIndex) "正在编辑第 ${index + 1} 张照片"
                                else "选择第 ${index + 1} 张照片"
                        }
                ) {
                    // Cell size follows compactHeight: 64 dp wide with a 46 dp picture, else 68
                    // and 50, each inside 5 dp padding.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .width(if (compactHeight) 64.dp else 68.dp)
                            .padding(5.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(if (compactHeight) 46.dp else 50.dp)
                                .background(colors.surfaceContainerHighest, MaterialTheme.shapes.extraSmall),
                            contentAlignment = Alignment.Center
                        ) {
                            // Reading through thumbnailFor may start a load effect keyed on this
                            // uri; until a bitmap exists, the box shows the 1-based number.
                            val thumbnailBitmap = vm.thumbnailFor(uri)
                            if (thumbnailBitmap != null) {
                                Image(
                                    bitmap = thumbnailBitmap,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                Text(
                                    "${index + 1}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.onSurfaceVariant
                                )
                            }
                        }
                        // Falls back to the 1-based position when the view model returns no
                        // display name.
                        Text(
                            vm.queryDisplayName(uri) ?: "${index + 1}",
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }
        // Not gated by busy; only the icon tint reflects whether smart auto is on.
        IconButton(
            onClick = onSmartDevelop,
            modifier = Modifier.size(48.dp)
        ) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = "智能显影",
                tint = if (vm.smartAutoEnabled) colors.primary else colors.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
        // Disabled while busy, with the tint switched by hand to match the disabled look.
        IconButton(
            onClick = onAddPhotos,
            enabled = !busy,
            modifier = Modifier.size(48.dp)
        ) {
            Icon(
                Icons.Rounded.Add,
                contentDescription = "添加编辑照片",
                tint = if (busy) colors.onSurfaceVariant else colors.primary
            )
        }
    }
}

/**
 * Larger panel view of the same list. Its only local state is the info-dialog flag, kept with
 * rememberSaveable so it survives recreation, and the menu flag, kept with plain remember so it
 * resets. Navigation goes through selectPhoto, previousPhoto and nextPhoto on the view model, and
 * the dialog lists vm.photoInfo pairs.
 */
@Composable
fun PhotoStage(vm: EditorViewModel, onAddPhotos: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val busy = vm.busy || vm.isExporting || vm.isBatchExporting
    val stripListState = rememberLazyListState()
    // Both the holder and a delegated var are kept. The var is read and written in this function,
    // while the holder itself goes to PhotoStageDropdownItems, so both refer to one value.
    val showInfoState = rememberSaveable { mutableStateOf(false) }
    var showInfo by showInfoState
    // Plain remember: an open menu comes back closed after recreation, unlike the dialog flag
    // above.
    val menuExpandedState = remember { mutableStateOf(false) }
    var menuExpanded by menuExpandedState
    // Takes the value of the first photoInfo pair whose label equals the fixed key, else the fixed
    // fallback title; recomputed on each recomposition.
    val subtitle = vm.photoInfo.firstOrNull { it.first == "文件名" }?.second ?: "当前照片"
    // Scroll the strip so that the current photo is fully visible.
    LaunchedEffect(vm.currentIndex, vm.photos.size) {
        if (vm.currentIndex !in vm.photos.indices) return@LaunchedEffect
        // Same visibility check as the top strip's effect, but on this panel's own list state, so
        // the two strips scroll independently.
        val visibleItem = stripListState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == vm.currentIndex }
        val itemStart = visibleItem?.offset
        val itemEnd = visibleItem?.let { it.offset + it.size }
        val viewportStart = stripListState.layoutInfo.viewportStartOffset
        val viewportEnd = stripListState.layoutInfo.viewportEndOffset
        if (visibleItem == null ||
            itemStart == null ||
            itemEnd == null ||
            itemStart < viewportStart ||
            itemEnd > viewportEnd
        ) {
            stripListState.animateScrollToItem(vm.currentIndex)
        }
    }
    // The caller's modifier applies only to this column; the dialog further down sits outside it.
    Column(modifier.fillMaxWidth().background(colors.surfaceContainerLow)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp).heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("展示台", style = MaterialTheme.typography.titleMedium)
            // weight(1f) pushes the add and close buttons to the end of the header.
            Text(
                "${vm.photos.size} 张",
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceVariant,
                modifier = Modifier.weight(1f).padding(start = 10.dp)
            )
            // Disabled while busy, like the cell taps and footer buttons; the close button next to
            // it never is.
            TextButton(
                onClick = onAddPhotos,
                enabled = !busy,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("添加照片", style = MaterialTheme.typography.labelMedium, maxLines = 1, softWrap = false)
            }
            IconButton(
                onClick = onClose
            ) { Icon(Icons.Rounded.Close, contentDescription = "关闭展示台", modifier = Modifier.size(20.dp), tint = colors.onSurfaceVariant) }
        }
        // An empty list shows only a hint and omits the strip, divider, footer and menu, so the
        // footer's index arithmetic never runs with zero photos.
        if (vm.photos.isEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp)
            ) {
                Text("把照片放上展示台", style = MaterialTheme.typography.titleSmall)
                Text(
                    "添加照片后，横向浏览并选择要编辑的一张。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
        } else {
            // Unlike the top strip, this row has no selectableGroup and spans the full width, with
            // 20 dp side padding matching the header.
            LazyRow(
                state = stripListState,
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = "展示台照片列表"
                },
                contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Same uri-string keys as the top strip, with the same need for distinct uris.
                itemsIndexed(vm.photos, key = { _, u -> u.toString() }) { index, uri ->
                    val selected = index == vm.currentIndex
                    // Selection switches container color, border width and border color together;
                    // each card is 112 dp wide around a 96 dp picture inside 8 dp padding.
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = if (selected) colors.secondaryContainer else colors.surfaceContainerHigh,
                        border = BorderStroke(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) colors.primary else colors.outlineVariant
                        ),
                        modifier = Modifier
                            .width(112.dp)
                            .selectable(
                                selected = selected,
                                enabled = !busy,
                                role = Role.Tab,
                                onClick = { vm.selectPhoto(index) }
                            )
                            .semantics(mergeDescendants = true) {
                                // Merged into one description for the card, giving the 1-based
                                // position and whether it is the one being edited.
                                contentDescription = if (selected) "正在编辑第 ${index + 1} 张照片" else "选择第 ${index + 1} 张照片"
                            }
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.fillMaxWidth().padding(8.dp)
                        ) {
                            Box(
                                modifier = Modifier.size(96.dp).background(colors.surfaceContainerHighest, MaterialTheme.shapes.small),
                                contentAlignment = Alignment.Center
                            ) {
                                // Same lookup as the top strip; a null result shows the 1-based
                                // number in a larger style.
                                val thumbnail = vm.thumbnailFor(uri)
                                if (thumbnail != null) {
                                    Image(
                                        bitmap = thumbnail,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Text("${index + 1}", style = MaterialTheme.typography.titleMedium, color = colors.onSurfaceVariant)
                                }
                            }
                            // Allows two lines here instead of one, with the text color following
                            // selection.
                            Text(
                                vm.queryDisplayName(uri) ?: "${index + 1}",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (selected) colors.onSecondaryContainer else colors.onSurface,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                        }
                    }
                }
            }
            HorizontalDivider(color = colors.outlineVariant.copy(alpha = 0.65f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            ) {
                // Takes the remaining width so a long title ellipsizes instead of pushing the
                // navigation buttons out.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f).padding(end = 8.dp)
                ) {
                    Text(subtitle, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // 1-based position: index 0 of 3 shows 1 / 3.
                    Text("${vm.currentIndex + 1} / ${vm.photos.size}", style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
                }
                // Enabled only when not busy and not on the first photo, so index 0 disables it.
                IconButton(
                    onClick = vm::previousPhoto,
                    enabled = !busy && vm.currentIndex > 0
                ) {
                    Icon(Icons.Rounded.NavigateBefore, contentDescription = "上一张", modifier = Modifier.size(20.dp))
                }
                // Mirror of the previous button: for five photos lastIndex is 4, so at index 4 it
                // is disabled.
                IconButton(
                    onClick = vm::nextPhoto,
                    enabled = !busy && vm.currentIndex < vm.photos.lastIndex
                ) {
                    Icon(Icons.Rounded.NavigateNext, contentDescription = "下一张", modifier = Modifier.size(20.dp))
                }
                // The Box anchors the dropdown to the more button.
                Box {
                    IconButton(
                        onClick = { menuExpanded = true },
                        enabled = !busy
                    ) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "更多操作", modifier = Modifier.size(20.dp))
                    }
                    // Tapping outside clears the flag; the items receive the view model plus the
                    // holders for both the dialog and menu flags.
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        PhotoStageDropdownItems(showInfoState, vm, menuExpandedState)
                    }
                }
            }
        }
    }
    // Drawn over the panel while showInfo is true. Both dismiss paths only clear the flag, and
    // because the flag is saveable, an open dialog reappears after recreation.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = {
                TextButton(onClick = { showInfo = false }) { Text("关闭") }
            },
            title = { Text("照片信息") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
                ) {
                    // Empty info shows a placeholder line, and the forEach below then renders
                    // nothing.
                    if (vm.photoInfo.isEmpty()) Text("没有可用的照片信息")
                    // Each pair is destructured into label and value; the enclosing column is
                    // capped at 360 dp and scrolls past that.
                    vm.photoInfo.forEach { (label, value) ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(label, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
                            Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        )
    }
}

/**
 * A cell's picture: the developed preview, else the thumbnail, which is loaded while missing, as
 * PhotoStageItem loads it.
 */
@Composable
private fun EditorViewModel.thumbnailFor(uri: Uri): ImageBitmap? {
    val thumb = developedPreviews[uri] ?: thumbnails[uri]
    // The effect is called only while no bitmap exists and is keyed on the uri, so it starts once
    // per uri while the cell stays bitmap-less. When a later composition finds a bitmap, the
    // effect leaves the composition and its coroutine is cancelled. The loader is built with this
    // view model and uri, and its result is invoked inside that coroutine.
    if (thumb == null) LaunchedEffect(uri) { PhotoStageLoadThumbnail(this@thumbnailFor, uri)() }
    // Null while neither map has an entry; otherwise the stored bitmap is wrapped anew by
    // asImageBitmap on every call.
    return thumb?.asImageBitmap()
}
