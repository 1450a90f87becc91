/*
 * Shows a bottom action bar for a photo selection and a separate removal confirmation dialog, both
 * driven by one shared PhotoSelectionController. Every bar action depends on the caller's enabled
 * flag and on the controller not being pending. A progress bar appears while the controller is
 * pending. The album and project buttons open pickers held in local state. A picked album goes to
 * the controller, and a picked project goes to the caller's callback. PhotoRemovalDialog renders
 * only while the controller reports confirming.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.TableProjectSummary
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * count feeds the select-all label and disables that button when it is zero or less. An empty
 * projects list disables the project button. An empty albums list still lets the album dialog
 * open, with a prompt inside it.
 */
@Composable
fun PhotoSelectionBar(
    selection: PhotoSelectionController,
    filter: PhotoLibraryFilter,
    count: Long,
    enabled: Boolean,
    albums: List<PhotoAlbum>,
    projects: List<TableProjectSummary>,
    onAddToViewing: () -> Unit,
    onAddToProject: (TableProjectSummary) -> Unit,
) {
    // Both flags live in remember, so they survive recomposition but reset when the bar leaves
    // composition or the activity is recreated.
    var showAlbums by remember { mutableStateOf(false) }
    var showProjects by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        // The Box centres the column, so on wide screens the content is capped at 860dp and sits
        // in the middle instead of stretching.
        Box(Modifier.fillMaxWidth(), Alignment.Center) {
            Column(
                Modifier
                    .widthIn(max = 860.dp)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.photos_selection_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The same pending flag disables every button in the row below. While the
                // indicator shows, no new action can start from this bar.
                if (selection.pending) LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The current filter is handed to the controller. The count > 0 check stops a
                    // select-all from being offered when nothing matches.
                    TextButton(
                        onClick = { selection.selectAll(filter) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = enabled && !selection.pending && count > 0,
                    ) { Text(stringResource(R.string.photos_select_all, count)) }
                    // The label shows selected.size, so it updates as the selection changes. The
                    // button is disabled on an empty selection.
                    Button(
                        onClick = selection::requestRemoval,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = enabled && !selection.pending && selection.selected.isNotEmpty(),
                        shape = TheiaShapes.control,
                    ) { Text(stringResource(R.string.photos_remove_count, selection.selected.size)) }

                    // This button only opens the picker dialog below. The album choice and the
                    // call to the controller happen there.
                    OutlinedButton(
                        onClick = { showAlbums = true },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = enabled && !selection.pending && selection.selected.isNotEmpty(),
                        shape = TheiaShapes.control,
                    ) { Text("相册") }

                    // Unlike the album and project actions, this calls the caller's callback
                    // straight away, with no picker and no argument.
                    OutlinedButton(
                        onClick = onAddToViewing,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = enabled && !selection.pending && selection.selected.isNotEmpty(),
                        shape = TheiaShapes.control,
                    ) { Text("看片") }

                    // This button also needs a non-empty project list, so the project dialog never
                    // opens empty and needs no empty-state text.
                    OutlinedButton(
                        onClick = { showProjects = true },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        enabled = enabled && !selection.pending && selection.selected.isNotEmpty() && projects.isNotEmpty(),
                        shape = TheiaShapes.control,
                    ) { Text("接片") }
                }
            }
        }
    }

    // AlertDialog shows in its own window, so placing it after the Surface does not affect the
    // bar's layout.
    if (showAlbums) {
        // The only button is cancel. An album is chosen by tapping one of the rows.
        AlertDialog(
            onDismissRequest = { showAlbums = false },
            confirmButton = {
                TextButton({ showAlbums = false }) { Text(stringResource(R.string.photos_cancel)) }
            },
            title = { Text("加入相册") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // This prompt covers the empty case. The album button does not check albums,
                    // so the dialog can open with none.
                    if (albums.isEmpty()) Text("请先创建一个相册")
                    // Each row closes the picker first, then passes both the album id and its name
                    // to the controller.
                    albums.forEach { album ->
                        TextButton(
                            onClick = {
                                showAlbums = false
                                selection.addToAlbum(album.id, album.name)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text(album.name) }
                    }
                }
            },
        )
    }

    // Same pattern as the album picker, except that the chosen project goes to the caller's
    // onAddToProject.
    if (showProjects) {
        AlertDialog(
            onDismissRequest = { showProjects = false },
            confirmButton = {
                TextButton({ showProjects = false }) { Text(stringResource(R.string.photos_cancel)) }
            },
            title = { Text("加入接片") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each row closes the dialog before handing the whole summary to the callback.
                    projects.forEach { summary ->
                        TextButton(
                            onClick = {
                                showProjects = false
                                onAddToProject(summary)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { Text(summary.name) }
                    }
                }
            },
        )
    }
}

/**
 * enabled gates only the confirm button. Cancel stays usable unless the controller is pending.
 */
@Composable
fun PhotoRemovalDialog(selection: PhotoSelectionController, enabled: Boolean) {
    // Returning early emits nothing, so the caller can compose this dialog unconditionally.
    if (!selection.confirming) return
    // onDismissRequest is not gated on pending, unlike the cancel button. A back press or outside
    // tap still calls dismissRemoval while pending.
    AlertDialog(
        onDismissRequest = selection::dismissRemoval,
        confirmButton = {
            TextButton(
                onClick = selection::remove,
                enabled = enabled && !selection.pending,
            ) {
                // While pending, the confirm label switches to the in-progress text and the button
                // is disabled.
                Text(stringResource(if (selection.pending) R.string.photos_removing else R.string.photos_remove))
            }
        },
        dismissButton = {
            TextButton(selection::dismissRemoval, enabled = !selection.pending) {
                // Cancel reuses the same string resource as the pickers' cancel buttons in the
                // bar.
                Text(stringResource(R.string.photos_cancel))
            }
        },
        title = { Text(stringResource(R.string.photos_remove_title, selection.selected.size)) },
        text = { Text(stringResource(R.string.photos_remove_body)) },
    )
}
