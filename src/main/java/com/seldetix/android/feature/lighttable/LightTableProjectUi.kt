package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Slider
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.AlbumNames
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Draws the top bar for the light table: a button that opens the project manager, undo, redo, save
 * and export buttons, and a status line beneath them. Every action is disabled while
 * `controller.pending` is true, and all but the manager button also need `enabled`.
 */
@Composable
internal fun TableProjectToolbar(
    controller: LightTableProjectsController,
    state: FilmCanvasState,
    ui: TableProjectUiState,
    dark: Boolean,
    enabled: Boolean,
    onExport: () -> Unit = {},
    onSave: () -> Unit
) {
    // `ink` is the icon colour for undo and redo; `dark` picks which stand palette colour is used
    // for both it and `accent`.
    val ink = if (dark) StandColors.ink else StandColors.white
    val accent = if (dark) StandColors.brown else StandColors.amber
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Opening the manager is gated only on `pending`, not on `enabled`, so the project
            // list stays reachable while editing is disabled.
            TextButton(
                controller::showProjects,
                Modifier.weight(1f),
                enabled = !controller.pending,
                colors =
                    ButtonDefaults.textButtonColors(contentColor = accent)
            ) {
                Icon(Icons.Rounded.FolderOpen, null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // Shows the open project's name, or the generic projects label when
                // `controller.current` is null; one line with an ellipsis keeps long names from
                // pushing the icon buttons off the row.
                Text(
                    controller.current?.name ?: stringResource(R.string.table_projects),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Undo needs all three conditions: editing enabled, no controller operation in flight,
            // and history on the canvas state to step back through.
            IconButton(
                state::undo,
                enabled = enabled && !controller.pending && state.canUndo
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Undo,
                    stringResource(R.string.table_undo),
                    tint =
                        if (enabled && !controller.pending && state.canUndo) {
                            ink
                        } else {
                            // An explicit `tint` overrides the dimmed content colour `IconButton`
                            // supplies when disabled, so the disabled look is rebuilt here with
                            // alpha .38; the condition must stay identical to the `enabled`
                            // argument above it.
                            ink.copy(alpha = .38f)
                        }
                )
            }
            // Redo follows the same three-way gate as undo, using `state.canRedo` instead.
            IconButton(
                state::redo,
                enabled = enabled && !controller.pending && state.canRedo
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Redo,
                    stringResource(R.string.table_redo),
                    tint =
                        if (enabled && !controller.pending && state.canRedo) {
                            ink
                        } else {
                            ink.copy(alpha = .38f)
                        }
                )
            }
            // Save only calls `onSave`; what saving means is left to the caller.
            IconButton(onSave, enabled = enabled && !controller.pending) {
                Icon(
                    Icons.Rounded.Save,
                    stringResource(R.string.table_save),
                    tint = accent
                )
            }
            // Export defaults to a no-op when no `onExport` is given, but the button is still
            // shown and enabled.
            IconButton(onExport, enabled = enabled && !controller.pending) {
                Icon(
                    Icons.Rounded.FileDownload,
                    stringResource(R.string.table_output),
                    tint = accent
                )
            }
        }
        when {
            // Branch order matters: a running operation shows only the progress bar, hiding the
            // status text; with no project and nothing pending, no second line is drawn.
            controller.pending ->
                LinearProgressIndicator(Modifier.fillMaxWidth())
            controller.current != null ->
                Text(
                    if (controller.dirty) {
                        // Unsaved changes take priority over any controller message; with a clean
                        // project, the message is shown if present, otherwise the preview hint.
                        stringResource(R.string.table_unsaved)
                    } else {
                        controller.message ?: stringResource(R.string.table_preview_hint)
                    },
                    Modifier.padding(start = 8.dp, bottom = 4.dp),
                    color = if (dark) StandColors.muted else StandColors.soft,
                    style = MaterialTheme.typography.labelSmall
                )
        }
    }
}

/**
 * Hosts every modal surface of the project feature: the project manager sheet, the naming dialog
 * for save-as and rename, delete and leave confirmations, the add-photo sheet, the placement sheet
 * and a fallback error dialog. Each surface is opened by a flag on `controller` or `ui` and closed
 * by clearing that flag, so this composable only reads state and writes flags. Most actions are
 * disabled while `controller.pending` is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongMethod")
@Composable
internal fun TableProjectPanels(
    controller: LightTableProjectsController,
    ui: TableProjectUiState,
    available: List<ViewingPhoto>,
    draft: FilmCanvasState,
    enabled: Boolean,
    beforeSave: () -> Unit
) {
    // Edits target the open project's canvas, or `draft` when no project is open; the placement
    // sheet receives this same object.
    val active = if (controller.current != null) controller.canvas else draft
    if (controller.manager) {
        // While an operation is pending, a dismiss request is ignored and `confirmValueChange`
        // refuses the move to `Hidden`, so neither a tap outside nor a swipe down can close the
        // sheet mid-operation.
        ModalBottomSheet(
            { if (!controller.pending) controller.manager = false },
            sheetState =
                rememberModalBottomSheetState(
                    skipPartiallyExpanded = true,
                    confirmValueChange = {
                        !controller.pending || it != SheetValue.Hidden
                    }
                )
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 650.dp)
                    .padding(horizontal = 24.dp)
                    .navigationBarsPadding()
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.table_projects),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    IconButton(
                        { controller.manager = false },
                        enabled = !controller.pending
                    ) {
                        Icon(Icons.Rounded.Close, stringResource(R.string.table_close))
                    }
                }
                Text(
                    stringResource(R.string.table_project_hint),
                    Modifier.padding(bottom = 16.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The progress bar sits above the list, so the existing entries stay visible while
                // an operation runs.
                if (controller.pending) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                LazyColumn(Modifier.weight(1f)) {
                    // The empty-list message is suppressed while pending, so it does not appear
                    // during a load that may still fill the list.
                    if (controller.projects.isEmpty() && !controller.pending) {
                        item {
                            Text(
                                stringResource(R.string.table_projects_empty),
                                Modifier.padding(vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // Keying rows by project id keeps each row's remembered `menu` flag attached
                    // to its project when the list changes order or loses an entry.
                    items(controller.projects, key = { it.id }) { entry ->
                        var menu by remember { mutableStateOf(false) }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(
                                {
                                    // Opening is passed to `ui.request` as an action rather than
                                    // run directly, so the manager closes only when `request` runs
                                    // that action.
                                    ui.request(controller) {
                                        controller.open(entry)
                                        controller.manager = false
                                    }
                                },
                                Modifier.weight(1f),
                                enabled = enabled && !controller.pending
                            ) {
                                Text(
                                    entry.name,
                                    Modifier.fillMaxWidth(),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Box {
                                IconButton(
                                    { menu = true },
                                    enabled = enabled && !controller.pending
                                ) {
                                    Icon(Icons.Rounded.MoreVert, null)
                                }
                                // The overflow menu holds rename and delete; each closes the menu
                                // first and then sets the `ui` flag that opens the matching dialog
                                // further down.
                                DropdownMenu(menu, { menu = false }) {
                                    DropdownMenuItem(
                                        { Text(stringResource(R.string.table_rename)) },
                                        {
                                            menu = false
                                            // Setting `ui.rename` both opens the naming dialog in
                                            // rename mode and suppresses the global error dialog;
                                            // clearing the error stops an earlier failure from
                                            // appearing inside the new dialog.
                                            ui.rename = entry
                                            controller.dismissError()
                                        }
                                    )
                                    DropdownMenuItem(
                                        { Text(stringResource(R.string.table_delete)) },
                                        {
                                            menu = false
                                            // Setting `ui.deletion` opens the delete confirmation
                                            // below and likewise suppresses the global error
                                            // dialog.
                                            ui.deletion = entry
                                            controller.dismissError()
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // `rename` is cleared before `naming` is set, so the dialog opens with no
                    // target and therefore in save-as mode.
                    TextButton(
                        { ui.rename = null; ui.naming = true; controller.dismissError() },
                        enabled = enabled && !controller.pending
                    ) {
                        // Both labels open the same dialog, which calls `saveAs` with `draft`;
                        // only the wording changes depending on whether a project is already open.
                        val label =
                            if (controller.current == null) {
                                R.string.table_save_as
                            } else {
                                R.string.table_new
                            }
                        Text(stringResource(label))
                    }
                    // Closing is offered only when a project is open, and like opening it goes
                    // through `ui.request` before the sheet is hidden.
                    if (controller.current != null) {
                        TextButton(
                            { ui.request(controller) {
                                controller.close()
                                controller.manager = false
                            } },
                            enabled = !controller.pending
                        ) { Text(stringResource(R.string.table_close_project)) }
                    }
                }
            }
        }
    }

    // Closes the naming dialog and clears any pending error.
    fun dismiss() = dismiss(ui, controller)

    // One dialog serves two modes: a non-null `ui.rename` means renaming that entry, otherwise it
    // saves the current draft as a new project.
    if (ui.naming || ui.rename != null) {
        val target = ui.rename
        // Keying on the target id and the mode discards the remembered text whenever either
        // changes; for example, after renaming project A and then choosing rename on project B,
        // the field starts with B's name, not A's.
        key(target?.id, ui.naming) {
            // The field starts with the target's current name when renaming, and empty when
            // saving.
            val value =
                remember { mutableStateOf(target?.name ?: "") }
            // A name is valid only if `AlbumNames.normalize` returns without throwing; its result
            // is not kept, and the raw text is what gets passed to the controller.
            val valid = runCatching { AlbumNames.normalize(value.value) }.isSuccess

            AlertDialog(
                onDismissRequest = {
                    if (!controller.pending) {
                        dismiss()
                    }
                },
                confirmButton = {
                    TextButton(
                        {
                            // `dismiss` is passed as the completion callback rather than called
                            // here, so the dialog stays open until the controller runs it, and any
                            // error set meanwhile appears inside the dialog.
                            if (target != null) {
                                controller.rename(target, value.value) { dismiss() }
                            } else {
                                // `beforeSave` runs before `saveAs` so the caller can prepare its
                                // state first; the new project is built from `available` and
                                // `draft`.
                                beforeSave()
                                controller.create(value.value, available, draft) { dismiss() }
                            }
                        },
                        enabled = valid && !controller.pending
                    ) {
                        Text(
                            stringResource(
                                if (target == null) R.string.table_save else R.string.table_rename
                            )
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        ::dismiss,
                        enabled = !controller.pending
                    ) { Text(stringResource(R.string.table_cancel)) }
                },
                title = {
                    Text(
                        stringResource(
                            if (target == null) R.string.table_save else R.string.table_rename
                        )
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Any edit clears the previous error; `isError` is set only for non-empty
                        // invalid text, so a fresh empty field is not outlined in red.
                        OutlinedTextField(
                            value.value,
                            {
                                value.value = it
                                controller.dismissError()
                            },
                            enabled = !controller.pending,
                            label = { Text(stringResource(R.string.table_album_name)) },
                            isError = value.value.isNotEmpty() && !valid,
                            supportingText = {
                                Text(stringResource(R.string.table_name_hint))
                            },
                            shape = TheiaShapes.control,
                            singleLine = true
                        )
                        // Errors are shown inline here, which is why the global error dialog at
                        // the end stays hidden while this dialog is open.
                        controller.error?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            )
        }
    }
    // Confirming passes the clearing of `ui.deletion` to `controller.delete` as a callback, so the
    // dialog stays open until the controller runs it; errors appear in its body.
    ui.deletion?.let { project ->
        AlertDialog(
            onDismissRequest = {
                if (!controller.pending) {
                    // Dismissal clears the error along with the flag so it does not resurface
                    // later in the global error dialog.
                    ui.deletion = null
                    controller.dismissError()
                }
            },
            confirmButton = {
                TextButton(
                    { controller.delete(project) { ui.deletion = null } },
                    enabled = !controller.pending
                ) {
                    Text(
                        stringResource(R.string.table_delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(
                    { ui.deletion = null; controller.dismissError() },
                    enabled = !controller.pending
                ) { Text(stringResource(R.string.table_cancel)) }
            },
            title = { Text(stringResource(R.string.table_delete)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The confirmation text is formatted with the project's name so the user sees
                    // which project will be removed.
                    Text(stringResource(R.string.table_delete_hint, project.name))
                    controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
    // `ui.leave` holds a deferred action, such as opening or closing a project, that waits on the
    // user's choice about unsaved changes. Save runs it only from the `saveCurrent` callback;
    // Discard runs it at once.
    ui.leave?.let { action ->
        AlertDialog(
            { if (!controller.pending) ui.leave = null },
            confirmButton = {
                TextButton(
                    {
                        // `beforeSave` is called before `saveCurrent`, matching the order used for
                        // save-as above.
                        beforeSave()
                        // The leave flag is cleared and the action run only inside the callback,
                        // so nothing happens until the controller runs it.
                        controller.saveCurrent(available) {
                            ui.leave = null
                            action()
                        }
                    },
                    enabled = !controller.pending
                ) { Text(stringResource(R.string.table_save)) }
            },
            dismissButton = {
                TextButton(
                    {
                        // The flag is cleared before the action runs, so if the action sets
                        // `ui.leave` again, its new value is not wiped out.
                        ui.leave = null
                        // Changes are discarded before `action` runs, so the action starts from
                        // the discarded state.
                        controller.discardChanges()
                        action()
                    },
                    enabled = !controller.pending
                ) { Text(stringResource(R.string.table_discard)) }
            },
            title = { Text(stringResource(R.string.table_discard_title)) },
            text = { Text(stringResource(R.string.table_discard_hint)) }
        )
    }
    // The add sheet lists `available` photos; a tap adds the photo to the controller and closes
    // the sheet in the same click.
    if (ui.adding) {
        ModalBottomSheet(
            { if (!controller.pending) ui.adding = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 600.dp)
                    .padding(horizontal = 24.dp)
                    .navigationBarsPadding()
            ) {
                Text(
                    stringResource(R.string.table_add),
                    style = MaterialTheme.typography.titleLarge
                )
                // With no available photos, the list below is empty and this text changes to the
                // empty-state message.
                Text(
                    stringResource(
                        if (available.isEmpty()) {
                            R.string.table_add_empty
                        } else {
                            R.string.table_add_hint
                        }
                    ),
                    Modifier.padding(vertical = 12.dp)
                )
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by `photo.key`, which must be unique within `available` for
                    // the lazy list.
                    items(available, key = { it.key }) { photo ->
                        TextButton(
                            {
                                controller.add(listOf(photo))
                                ui.adding = false
                            },
                            Modifier.fillMaxWidth(),
                            enabled = enabled && !controller.pending
                        ) {
                            Text(
                                photo.name,
                                Modifier.fillMaxWidth(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
    // `ui.placement` holds a key whose meaning depends on mode: with no open project it is matched
    // against `available` photo keys, and with a project it is matched against canvas member ids.
    ui.placement?.let { key ->
        val name =
            if (controller.current == null) {
                available.firstOrNull { it.key == key }?.name
            } else {
                controller.canvas.members.firstOrNull { it.id == key }?.source?.name
            }
        // If the key no longer resolves, for example after the member was removed, the flag is
        // cleared during composition, which triggers another recomposition without the sheet.
        if (name == null) {
            ui.placement = null
        } else {
            // The sheet edits `active`, so placement changes go to the project canvas or to the
            // draft; flip and remove appear only in project mode.
            TablePlacementSheet(
                key,
                name,
                active,
                controller.current != null,
                enabled && !controller.pending
            ) {
                // Closing the sheet first calls `finishGesture(true)` on `active`, so any slider
                // edit still in progress is completed before the sheet is dropped.
                active.finishGesture(true)
                ui.placement = null
            }
        }
    }
    // This fallback dialog appears only when no naming or delete dialog is open, since those show
    // the error inline; the leave dialog has no inline error, so this one can appear on top of it.
    if (controller.error != null && !ui.naming && ui.rename == null && ui.deletion == null) {
        AlertDialog(
            controller::dismissError,
            confirmButton = {
                TextButton(
                    controller::dismissError
                ) { Text(stringResource(R.string.table_projects_error)) }
            },
            title = { Text(stringResource(R.string.table_projects_error)) },
            text = { Text(requireNotNull(controller.error)) }
        )
    }
}

/**
 * Lets the user adjust one canvas member, found by `key` in `state.members`, with rotation and
 * scale sliders, plus flip and remove in project mode. Every `first` lookup here requires that
 * member to exist, and each slider reports its edits through `state` and ends the gesture with
 * `finishGesture`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TablePlacementSheet(
    key: String,
    name: String,
    state: FilmCanvasState,
    project: Boolean,
    enabled: Boolean,
    onDismiss: () -> Unit
) {
    // Every way of closing the sheet, whether swipe, outside tap or the Done button, calls the
    // same `onDismiss`.
    ModalBottomSheet(
        onDismiss,
        sheetState =
            rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .padding(horizontal = 24.dp)
                .navigationBarsPadding()
        ) {
            Text(
                stringResource(R.string.table_place),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                name,
                Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // The slider starts from the member's current rotation; each change is clamped
                    // by the range of -180 to 180 and sent to `state.updateRotation`.
                    val value = rememberSliderState(
                        state.placement(key).rotationDegrees,
                        valueRange = -180f..180f
                    ) { state.updateRotation(key, it) }
                    // The label shows the slider's own value, so it follows the thumb during a
                    // drag.
                    LabeledControl(stringResource(R.string.table_rotation), value.value)
                    // The slider calls `finishGesture` when a drag ends, so one drag is recorded
                    // as one step rather than one per frame.
                    Slider(
                        value.value,
                        value::onValueChange,
                        Modifier.fillMaxWidth(),
                        valueRange = -180f..180f,
                        enabled = enabled,
                        onValueChangeFinished = state::finishGesture
                    )
                }
                item {
                    // Scale uses the same pattern, limited to the bounds defined on
                    // `TableTransform`.
                    val value = rememberSliderState(
                        state.placement(key).scale,
                        valueRange = TableTransform.MIN_SCALE..
                            TableTransform.MAX_SCALE
                    ) { state.updateScale(key, it) }
                    LabeledControl(stringResource(R.string.table_scale), value.value)
                    Slider(
                        value.value,
                        value::onValueChange,
                        Modifier.fillMaxWidth(),
                        valueRange = TableTransform.MIN_SCALE..
                            TableTransform.MAX_SCALE,
                        enabled = enabled,
                        onValueChangeFinished = state::finishGesture
                    )
                }
                item { TablePlacementUnitsItem(state, enabled, key) }
                // Flip and remove exist only in project mode; a draft offers rotation and scale
                // alone.
                if (project) {
                    item {
                        FilterChip(
                            state.placement(key).flipped,
                            {
                                // A flip is a single discrete action, so the gesture is finished
                                // right away rather than waiting for a drag to end.
                                state.toggleFlip(key)
                                state.finishGesture()
                            },
                            { Text(stringResource(R.string.table_flip)) },
                            Modifier.heightIn(min = 48.dp),
                            enabled = enabled
                        )
                    }
                }
                if (project) {
                    item {
                        TextButton(
                            {
                                // Removing the member ends the sheet at once; left open, its
                                // `first` lookups would find no member with this key.
                                state.remove(key)
                                onDismiss()
                            },
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = enabled,
                            colors =
                                ButtonDefaults.textButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error
                                )
                        ) { Text(stringResource(R.string.table_remove)) }
                    }
                }
            }
            // Done has no `enabled` gate, so the sheet can always be closed even while editing is
            // disabled.
            TextButton(
                onDismiss,
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
            ) { Text(stringResource(R.string.table_done)) }
        }
    }
}

// Closes the naming dialog and clears any pending error.
internal fun dismiss(ui: TableProjectUiState, controller: LightTableProjectsController) {
        // The naming dialog opens when either `naming` or `rename` is set, so closing it has to
        // clear both.
        ui.naming = false
        ui.rename = null
        controller.dismissError()
}

// Wraps an angle in degrees into the range [-180, 180).
internal fun normalize(value: Float): Float = ((value + 180f) % 360f + 360f) % 360f - 180f
