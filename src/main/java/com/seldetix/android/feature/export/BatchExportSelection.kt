/*
 * Renders a batch-export picker: a header with a selected/total count and select-all and clear
 * buttons, then a horizontal lazy row with one tile per entry in vm.photos. Each tile reads its
 * selection from vm.batchExportSelection and writes it back through
 * vm.setBatchExportPhotoSelected, so the view model holds all selection state and these
 * composables only reflect it. Tiles look up a display name off the main thread through the
 * content resolver and ask the view model to load a thumbnail. A tile shows a developed preview
 * when the view model has one, otherwise the thumbnail. The enabled flag gates every button, tile
 * toggle and checkbox.
 */
package com.seldetix.android.feature.export

import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.LaunchedEffect

@Composable
fun BatchExportSelection(vm: EditorViewModel, enabled: Boolean) {
    // This count drives both header buttons. For example, with 3 of 5 photos selected, both
    // buttons are enabled. With 5 of 5, select-all is disabled. With 0, clear is disabled.
    val selectedCount = vm.selectedBatchExportPhotos.size
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(top = 8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "已选 $selectedCount / ${vm.photos.size} 张",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium
            )
            TextButton(
                onClick = { vm.selectAllBatchExportPhotos(true) },
                enabled = enabled && selectedCount < vm.photos.size
            ) {
                Text("全选")
            }
            TextButton(
                onClick = { vm.selectAllBatchExportPhotos(false) },
                enabled = enabled && selectedCount > 0
            ) {
                Text("清空")
            }
        }
        // With an empty session, a message replaces the row. If nothing is selected, both header
        // buttons are also disabled, since the count cannot be below zero.
        if (vm.photos.isEmpty()) {
            Text(
                text = "当前会话还没有照片",
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val photos = vm.photos
                // Each tile is keyed by its URI string, so its produceState name and
                // LaunchedEffect stay with the same photo when the list is reordered or shortened.
                // Two equal URIs would give duplicate keys, which LazyRow does not allow.
                itemsIndexed(
                    items = photos,
                    key = { _, uri -> uri.toString() }
                ) { index, uri ->
                    BatchExportPhoto(
                        vm = vm,
                        uri = uri,
                        index = index,
                        enabled = enabled
                    )
                }
            }
        }
    }
}

@Composable
private fun BatchExportPhoto(
    vm: EditorViewModel,
    uri: Uri,
    index: Int,
    enabled: Boolean
) {
    val context = LocalContext.current
    val selected = uri in vm.batchExportSelection
    // The fallback label is the last path segment after any final slash. For example, a URI ending
    // in media/42 shows "42". When there is no path segment, the 1-based position is used, so
    // index 2 shows photo 3.
    val fallbackTitle = uri.lastPathSegment?.substringAfterLast('/') ?: "照片 ${index + 1}"
    // Because produceState is keyed on the URI, the lookup restarts only when the photo changes.
    // It starts from the fallback, so a label appears at once and is replaced when the query
    // finishes.
    val displayName by produceState(initialValue = fallbackTitle, uri) {
        value = withContext(Dispatchers.IO) {
            // Any exception from the query is caught here. A null cursor, a cursor with no rows,
            // or a blank name all fall back to the current value, which leaves the fallback label
            // in place.
            runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: value
        }
    }
    // Keying on the URI means the thumbnail load is requested when the tile enters composition or
    // its URI changes, not on every recomposition.
    LaunchedEffect(uri) {
        vm.loadThumbnail(uri)
    }
    val preview = vm.developedPreviews[uri] ?: vm.thumbnails[uri]
    val tileShape = TheiaShapes.thumbnail

    // The whole tile is the toggle target. Merging descendant semantics makes accessibility
    // services announce a single checkbox with the photo's number and name.
    Column(
        modifier = Modifier
            .width(104.dp)
            .clip(tileShape)
            .toggleable(
                value = selected,
                role = Role.Checkbox,
                enabled = enabled,
                onValueChange = { vm.setBatchExportPhotoSelected(uri, it) }
            )
            .semantics(mergeDescendants = true) {
                contentDescription = "导出照片 ${index + 1}：$displayName"
            }
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(tileShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    shape = tileShape
                ),
            contentAlignment = Alignment.TopStart
        ) {
            if (preview != null) {
                Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    Icons.Rounded.Photo,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // With onCheckedChange set to null, the checkbox only displays state. Taps reach the
            // parent toggleable, so the tile has one click target and a tap toggles once.
            Checkbox(
                checked = selected,
                onCheckedChange = null,
                enabled = enabled,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .size(24.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                        shape = TheiaShapes.badge
                    )
            )
        }
        // The name is limited to one line with an ellipsis, so long file names do not change tile
        // height and tiles stay aligned in the row.
        Text(
            text = displayName,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 4.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}
