/*
 * Shows a modal bottom sheet listing the saved edit versions of one photo and lets the user open,
 * rename or delete a version, or save the current edit as a new one. All shared data (photo,
 * versions, pending, error) is read from an EditVersionsController, and every change goes back
 * through its close, create, rename, delete and dismissError calls. Three local state values
 * (naming, renaming, deleting) decide which dialog, if any, is drawn over the sheet. While the
 * controller reports pending work, the action buttons are disabled and dialog and swipe dismissals
 * are refused, so only one operation runs at a time.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.AlbumNames
import com.seldetix.android.core.model.EditVersion
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * The enabled flag gates only opening a version and saving the current edit; rename, delete and
 * close depend on controller.pending alone. inUse is handed to the controller during a delete so
 * it can check whether a version's edit Uri is in use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditVersionsSheet(
    controller: EditVersionsController,
    enabled: Boolean,
    onOpen: (SavedPhoto, EditVersion) -> Unit,
    inUse: (Uri) -> Boolean
) {
    // Nothing is drawn while the controller has no photo, and the remembered state below is only
    // created once a photo is present.
    val photo = controller.photo ?: return
    // naming holds the version whose name dialog is open and is passed to the controller as the
    // target; renaming chooses between the rename and create modes of that same dialog.
    var naming by remember { mutableStateOf<EditVersion?>(null) }
    var renaming by remember { mutableStateOf(false) }
    // Version awaiting delete confirmation, or null when the delete dialog is closed.
    var deleting by remember { mutableStateOf<EditVersion?>(null) }
    // The sheet cannot be swiped away while an operation is pending.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target -> !controller.pending || target != SheetValue.Hidden }
    )

    // Both the dismiss request and the close icon route to controller.close, so the controller
    // decides what closing means, for example clearing photo, which hides the sheet through the
    // early return above.
    ModalBottomSheet(onDismissRequest = controller::close, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 680.dp)
                .padding(horizontal = 24.dp)
                .navigationBarsPadding()
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.versions_title),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )
                // Disabled while pending so an operation cannot be abandoned halfway through from
                // the header.
                IconButton(
                    onClick = controller::close,
                    enabled = !controller.pending
                ) { Icon(SpektralIcons.Close, stringResource(R.string.cd_close)) }
            }
            Text(
                photo.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                stringResource(R.string.versions_hint),
                Modifier.padding(top = 12.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The bar only takes space during an operation, which shifts the list down while it
            // runs.
            if (controller.pending) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f, fill = false) lets the list shrink to its content but take at most the
            // space left inside the 680 dp column, so the save button below stays on screen
            // however many versions exist.
            LazyColumn(
                Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by version.id keeps each card's identity stable when a version is renamed
                // or removed from the list.
                items(controller.versions, key = { version -> version.id }) { version ->
                    SpektralCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(version.name, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            // Only the last path segment of the base Uri is shown, and a Uri with
                            // no path segment yields an empty string rather than null.
                            Text(
                                stringResource(R.string.versions_base_marker, version.baseUri.lastPathSegment.orEmpty()),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Shows the number of enabled modules next to the total, so 3 enabled
                            // out of 5 modules gives the arguments 3 and 5.
                            Text(
                                stringResource(
                                    R.string.versions_steps,
                                    version.state.enabledCount,
                                    version.state.modules.size
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Opening needs both the caller's enabled flag and no pending
                                // operation.
                                TextButton(
                                    onClick = { onOpen(photo, version) },
                                    enabled = enabled && !controller.pending,
                                    modifier = Modifier
                                        .heightIn(min = 48.dp)
                                        .semantics { contentDescription = "Open ${version.name}" }
                                ) { Text(stringResource(R.string.versions_open)) }
                                Box(Modifier.weight(1f))
                                // Opens the name dialog in rename mode; the dialog is prefilled
                                // with this version's current name and any earlier error is
                                // cleared first.
                                IconButton(
                                    onClick = {
                                        naming = version
                                        renaming = true
                                        controller.dismissError()
                                    },
                                    enabled = !controller.pending,
                                    modifier = Modifier.semantics {
                                        contentDescription = "Rename ${version.name}"
                                    }
                                ) { Icon(SpektralIcons.Pencil, "Rename ${version.name}") }
                                // Only marks the version for confirmation; nothing is deleted
                                // until the dialog's confirm button is pressed.
                                IconButton(
                                    onClick = {
                                        deleting = version
                                        controller.dismissError()
                                    },
                                    enabled = !controller.pending,
                                    modifier = Modifier.semantics {
                                        contentDescription = "Delete ${version.name}"
                                    }
                                ) { Icon(SpektralIcons.Delete, "Delete ${version.name}") }
                            }
                        }
                    }
                }
                // A controller error is shown as the last list item, which is where a rename
                // failure appears since the rename dialog closes at once.
                controller.error?.let { error ->
                    item { Text(error, color = MaterialTheme.colorScheme.error) }
                }
            }
            // The button stays enabled up to 30 versions and is disabled from 31, so a list of 30
            // can still grow to 31.
            val count = controller.versions.size
            TextButton(
                onClick = {
                    controller.versions.firstOrNull()?.let { version ->
                        renaming = false
                        // Create mode uses the first version as the dialog target; with an empty
                        // list the click does nothing because firstOrNull returns null.
                        naming = version
                        controller.dismissError()
                    }
                },
                enabled = enabled && !controller.pending && count <= 30,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(vertical = 12.dp)
            ) { Text(stringResource(R.string.versions_save_current)) }
        }
    }

    // key on the target id and mode discards the remembered input when either changes, so
    // switching from rename to create does not carry the old text over.
    naming?.let { target ->
        key(target.id, renaming) {
            // Rename starts from the current name; create starts from an empty field.
            var input by remember { mutableStateOf(if (renaming) target.name else "") }
            // A name counts as valid when AlbumNames.normalize returns without throwing; the check
            // reruns only when input changes.
            val valid = remember(input) { runCatching { AlbumNames.normalize(input) }.isSuccess }
            AlertDialog(
                onDismissRequest = {
                    if (!controller.pending) {
                        naming = null
                        controller.dismissError()
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = valid && !controller.pending,
                        onClick = {
                            if (renaming) {
                                // Rename closes the dialog at once with an empty completion
                                // callback, so its result and any error show up in the sheet
                                // rather than here.
                                controller.rename(target, input) {}
                                naming = null
                                renaming = false
                            } else {
                                // A create clears naming only when it completes, so the dialog
                                // stays open and shows the busy label and any error.
                                controller.create(target, input) { naming = null }
                            }
                        }
                    ) {
                        // While the operation runs the confirm label switches to the busy text,
                        // which a create stays open long enough to show.
                        Text(
                            stringResource(
                                if (controller.pending) {
                                    R.string.versions_busy
                                } else {
                                    R.string.action_save
                                }
                            )
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            naming = null
                            controller.dismissError()
                        },
                        enabled = !controller.pending
                    ) { Text(stringResource(R.string.action_cancel)) }
                },
                title = {
                    Text(
                        stringResource(
                            if (renaming) {
                                R.string.versions_rename
                            } else {
                                R.string.versions_create
                            }
                        )
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Typing clears the controller error so a stale message does not sit
                        // beside a corrected name; isError is left false for an empty field even
                        // though save stays disabled when the name fails validation.
                        OutlinedTextField(
                            value = input,
                            onValueChange = {
                                input = it
                                controller.dismissError()
                            },
                            enabled = !controller.pending,
                            label = { Text(stringResource(R.string.versions_name)) },
                            supportingText = { Text(stringResource(R.string.versions_name_hint)) },
                            isError = input.isNotEmpty() && !valid,
                            singleLine = true,
                            shape = TheiaShapes.control
                        )
                        // Errors from create appear inside the dialog because the dialog only
                        // closes on the success callback.
                        controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            )
        }
    }

    // Confirming passes a check that calls inUse with the target's edit Uri, and the dialog is
    // closed only from the completion callback, so a failed delete leaves it open showing the
    // error.
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!controller.pending) {
                    // A tap outside is ignored while the delete runs, keeping the dialog and its
                    // error visible.
                    deleting = null
                    controller.dismissError()
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !controller.pending,
                    onClick = { controller.delete(target, { inUse(target.editUri) }) { deleting = null } }
                ) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(
                    enabled = !controller.pending,
                    onClick = {
                        deleting = null
                        controller.dismissError()
                    }
                ) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.versions_delete)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The confirmation text is formatted with the version's name so the user can
                    // see which version is about to go.
                    Text(stringResource(R.string.versions_delete_hint, target.name))
                    controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}
