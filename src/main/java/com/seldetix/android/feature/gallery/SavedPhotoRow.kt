/*
 * Draws one saved photo row from SavedPhotosController state. The thumbnail comes from
 * controller.thumbnails, keyed by assetId, with a placeholder box until it exists. A source error
 * from controller.sourceErrors shows under the name. Click, long press and accessibility semantics
 * go through PhotoSelectionController. The overflow menu has a local open flag that every item
 * sets to false before running its callback.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * One saved photo: thumbnail, name and any source error. A tap opens the photo, or toggles it while
 * selecting; a long press starts a selection with it. The menu holds the row's actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SavedPhotoRow(
    photo: SavedPhoto,
    controller: SavedPhotosController,
    selection: PhotoSelectionController,
    selectionMode: Boolean,
    onOpen: (Uri) -> Unit,
    enabled: Boolean,
    onPrepareVersions: () -> Unit,
    onImportVersion: () -> Unit,
    onRelinkSource: () -> Unit,
    onShowVersions: () -> Unit,
    onShowAlbums: () -> Unit,
    onEdit: () -> Unit,
    onCheck: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on controller and assetId, not the whole photo, so the effect restarts when the row
    // shows a different asset but not when other photo fields change.
    DisposableEffect(controller, photo.assetId, effect = LoadThumbnailEffect(controller, photo))
    // Remembered per row, so each row opens and closes its own menu.
    val menu = remember { mutableStateOf(false) }
    // clip comes before background so the fill takes the panel shape. enabled = false disables
    // both tap and long press. The padding is applied last, so it sits inside the clickable area.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.panel)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .combinedClickable(
                enabled = enabled,
                onClick = OpenOrToggleAction(selection, photo, controller, onOpen),
                onLongClick = BeginSelectionAction(selection, photo),
            )
            .semantics(properties = PhotoSelectionSemantics(photo.name, selection, photo))
            .heightIn(min = 72.dp)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Null until a bitmap for this assetId is in the map. Both branches are 56dp, so the name
        // doesn't shift when the image arrives.
        val thumbnail = controller.thumbnails[photo.assetId]
        if (thumbnail != null) {
            Image(
                thumbnail.asImageBitmap(),
                null,
                Modifier.size(56.dp).clip(TheiaShapes.thumbnail),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.size(56.dp).clip(TheiaShapes.thumbnail).background(MaterialTheme.colorScheme.surfaceVariant))
        }
        // weight(1f) gives the text all the width left after the thumbnail and menu, so a long
        // name ellipsizes instead of pushing the menu out.
        Column(Modifier.weight(1f)) {
            Text(photo.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            controller.sourceErrors[photo.assetId]?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // While a selection is active, the menu button is removed rather than disabled, leaving
        // the row to tap and long-press handling.
        if (!selection.active) {
            Box {
                IconButton(onClick = { menu.value = true }, enabled = enabled, content = { PhotoMenuIcon(photo)() })
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_organize)) },
                        onClick = { menu.value = false; onShowAlbums() },
                    )
                    // The order matters: onPrepareVersions runs first, then
                    // controller.versions.open(photo), then onShowVersions.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.versions_title)) },
                        onClick = {
                            menu.value = false
                            onPrepareVersions()
                            controller.versions.open(photo)
                            onShowVersions()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.photos_check_source)) },
                        onClick = { menu.value = false; onCheck() },
                    )
                    // prepareRelink(photo) runs before onRelinkSource, so it precedes whatever
                    // that callback starts.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.photos_relink_source)) },
                        onClick = { menu.value = false; controller.prepareRelink(photo); onRelinkSource() },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.photos_remove)) },
                        onClick = { menu.value = false; onDelete() },
                    )
                }
            }
        }
    }
}
