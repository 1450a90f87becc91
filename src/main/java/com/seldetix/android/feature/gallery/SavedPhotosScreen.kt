/*
 * Renders the saved-photos library screen from a SavedPhotosController by passing its selection,
 * organization, versions and relink state to a scaffold (top bar, selection action bar, content
 * list) and to several dialogs and sheets. The controller refreshes when the screen enters
 * composition and on each lifecycle resume. A document-picker result goes back to records.relink,
 * together with whether a persisted read grant was kept. An edit version opens through
 * records.open, which closes the versions sheet before handing the edit URI to onEdit. A source
 * check waits for confirmation in a local dialog, driven by checkTarget state that the content
 * list shares.
 */
package com.seldetix.android.feature.gallery

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.seldetix.android.R
import com.seldetix.android.core.model.EditVersion
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.TableProjectSummary
import com.seldetix.android.data.library.SavedPhoto

@Composable
fun SavedPhotosScreen(
    records: SavedPhotosController,
    enabled: Boolean,
    onBack: () -> Unit,
    onPickPhotos: () -> Unit,
    onAddToActiveBatch: (Uri) -> Unit,
    onViewingStand: (List<Uri>) -> Unit = {},
    projects: List<TableProjectSummary> = emptyList(),
    onAddToProject: (List<Uri>, TableProjectSummary) -> Unit = { _, _ -> },
    onEditSession: (SavedEditSession) -> Unit = {},
    onRelinkSession: (from: Uri, to: Uri) -> Unit = { _: Uri, _: Uri -> },
    onEdit: (Uri) -> Unit = onAddToActiveBatch,
    isInActiveBatch: (Uri) -> Boolean = { true },
    prepareVersionBoundary: () -> Unit = {}
) {
    val context = LocalContext.current
    val selection = records.selection
    // Every action is disabled while the library loads, an organization change is pending or a
    // selection operation is pending, so the user cannot start a second change on top of one in
    // flight.
    val actionsEnabled = enabled && !records.loading && !records.organization.pending && !selection.pending
    val selectionActive = selection.active || selection.pending
    // The handler intercepts back while a selection is active or pending; while pending it
    // consumes the press without clearing, so back neither leaves the screen nor drops the
    // selection mid-operation.
    BackHandler(selectionActive) {
        if (!selection.pending) {
            selection.clear()
        }
    }
    // The state object itself is kept, not just the delegated value, so savedPhotosContent can set
    // the target that the confirmation dialog below reads.
    val checkTargetState = remember { mutableStateOf<SavedPhoto?>(null) }
    var checkTarget by checkTargetState
    val contract = ActivityResultContracts.OpenDocument()
    // Keyed on records, context and onRelinkSession so the launcher keeps one stable callback
    // until one of those changes.
    val callback = remember(records, context, onRelinkSession) {
        { uri: Uri? ->
            if (uri == null) {
                // A null URI means the picker was dismissed without choosing a document.
                records.cancelRelinkPicker()
            } else {
                // File URIs need no persisted grant; content URIs count only if a read grant was kept.
                val hasPersistedRead = uri.scheme == "file" ||
                    runCatching {
                        // takePersistableUriPermission throws when the picker offered no
                        // persistable grant; runCatching turns that into false instead of a crash.
                        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The persisted list is checked after taking the grant, so true means a
                        // read grant for this exact URI is really stored.
                        context.contentResolver.persistedUriPermissions.any { permission ->
                            permission.uri == uri && permission.isReadPermission
                        }
                    }.getOrDefault(false)
                records.relink(uri, onRelinkSession, hasPersistedRead)
            }
        }
    }
    val launcher = rememberLauncherForActivityResult(contract, callback)
    val owner = LocalLifecycleOwner.current
    // The observer is removed on dispose and re-registered whenever the lifecycle owner or
    // controller changes.
    DisposableEffect(owner, records) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                records.refresh()
            }
        }
        owner.lifecycle.addObserver(observer)
        records.refresh()
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    val background = MaterialTheme.colorScheme.background
    Scaffold(
        topBar = {
            SavedPhotosTopBar(selection, onBack, enabled, actionsEnabled, records, onPickPhotos)
        },
        bottomBar = {
            SelectionActions(selection, records, actionsEnabled, projects, onViewingStand, onAddToProject)
        },
        containerColor = background
    ) { insets ->
        Column(Modifier) {
            // savedPhotosContent returns a function of the padding, which is invoked at once with
            // the scaffold's insets.
            savedPhotosContent(
                selection, records, actionsEnabled, enabled, onEditSession, onPickPhotos, onAddToActiveBatch,
                prepareVersionBoundary, launcher, checkTargetState
            )(insets)
        }
    }
    // A row's delete selects that photo and asks through the removal dialog.
    records.organization.deleteTarget?.let { photo ->
        LaunchedEffect(photo) { records.organization.deleteTarget = null; selection.begin(photo); selection.requestRemoval() }
    }
    // The dialog reads the same selection that a row's delete request fills above.
    PhotoRemovalDialog(selection, actionsEnabled)
    PhotoOrganizationSheets(records.organization)
    val versions = records.versions
    // Unlike actionsEnabled, pending organization or selection work does not disable the versions
    // sheet.
    val versionsEnabled = enabled && !records.loading
    val openVersion = remember(records, onEdit) {
        { photo: SavedPhoto, version: EditVersion ->
            records.open(photo) {
                records.versions.close()
                onEdit(version.editUri)
            }
        }
    }
    EditVersionsSheet(versions, versionsEnabled, openVersion, isInActiveBatch)
    // Copied to a local value so the null check can smart-cast; a delegated var cannot be.
    val photo = checkTarget
    if (photo != null) {
        // Both buttons and dismissal clear checkTarget; only confirm then calls checkSource for
        // the photo.
        AlertDialog(
            onDismissRequest = { checkTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        checkTarget = null
                        records.checkSource(photo)
                    }
                ) {
                    Text(stringResource(R.string.photos_check_begin))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { checkTarget = null }
                ) {
                    Text(stringResource(R.string.photos_check_cancel))
                }
            },
            title = { Text(stringResource(R.string.photos_check_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Long names are held to two lines and cut with an ellipsis so the hint below
                    // stays visible.
                    Text(
                        photo.name,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(stringResource(R.string.photos_check_hint))
                }
            }
        )
    }
}

private fun savedPhotosScreenBack(
    controller: PhotoSelectionController,
    onBack: () -> Unit
) {
    // An active selection is cleared first; only when none is active does back leave through
    // onBack.
    if (controller.active) controller.clear() else onBack()
}
