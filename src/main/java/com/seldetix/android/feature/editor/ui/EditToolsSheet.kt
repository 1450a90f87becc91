/*
 * Builds a modal bottom sheet for copying the current photo's edits to other photos, either by
 * chosen edit groups or through saved presets. A string `page` drives a small state machine.
 * "groups" and "presets" both lead to "targets", which holds a template serialized to JSON so it
 * survives configuration changes. "save" and "rename" edit preset names. On the targets page a
 * keyed effect asks the view model for a preview, and the apply button hands the template, the
 * chosen photos and that preview's paper values to `applyEditTransfer`. Two other effects
 * watch revision counters. One closes the sheet after a transfer lands, and the other returns to
 * the preset list after a catalog save.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.CropFree
import androidx.compose.material.icons.rounded.Exposure
import androidx.compose.material.icons.rounded.Grain
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.LocalMovies
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Vignette
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.EditGroup
import com.seldetix.android.core.model.EditPreset
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.core.model.EditTransferNotice
import com.seldetix.android.feature.editor.EditTransferPreview
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes
import org.json.JSONObject
import java.util.concurrent.CancellationException
import androidx.compose.foundation.clickable
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.DeleteOutline

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditToolsSheet(vm: EditorViewModel, presetsFirst: Boolean, onDismiss: () -> Unit) {
    // Starting page comes from the caller. Every navigation below just reassigns this string, and
    // the `when` blocks treat any unknown value like "targets" for content and like "groups" for
    // the title.
    var page by rememberSaveable {
        mutableStateOf(if (presetsFirst) "presets" else "groups")
    }
    // Holds keys rather than enum values so it can be saved in the bundle. It starts from
    // `EditGroup.DEFAULT`, and the toggle handler keeps it in `EditGroup.entries` order.
    var groupKeys by rememberSaveable {
        mutableStateOf(EditGroup.DEFAULT.map { it.key })
    }
    // Target photos are stored as URI strings for saveability and are turned back into `Uri`
    // objects by matching against `vm.photos` in `selectedPhotos`.
    var selectedUris by rememberSaveable {
        mutableStateOf<List<String>>(emptyList())
    }
    // The chosen template is kept as JSON text because `EditTemplate` itself is not put in the
    // saveable bundle. `template` below re-parses it.
    var templateJson by rememberSaveable { mutableStateOf<String?>(null) }
    // Preset name shown on the targets page. An empty value means the template came from the group
    // copy path, which changes both the header and where the back button goes.
    var sourceName by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // Id of the preset being renamed. It stays null for a fresh save so that `save` receives a
    // null id and the duplicate-name check excludes nothing.
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteId by rememberSaveable { mutableStateOf<String?>(null) }
    // Error, preview and loading state use plain `remember`. They are recomputed by the preview
    // effect after recreation, so they are not saved.
    var localError by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<EditTransferPreview?>(null) }
    var loading by remember { mutableStateOf(false) }
    var pickerRevision by remember { mutableIntStateOf(0) }
    // Records the transfer revision seen when the sheet first opened. It is saveable so a rotation
    // does not reset the baseline and leave the sheet open after an apply.
    val initialApplied = rememberSaveable { mutableIntStateOf(vm.editTransferRevision) }
    // Catalog revision read right after a successful save, overwrite or rename. A non-null value
    // means a save is awaiting the revision change that sends the user back to the list.
    var savedAt by remember { mutableStateOf<Int?>(null) }

    val controller = vm.editPresets
    // Keyed on the JSON string, so parsing runs only when a new template is chosen or cleared, not
    // on every recomposition.
    val template = remember(templateJson) {
        templateJson?.let { EditTemplate.fromJson(JSONObject(it)) }
    }
    // Localized names in the same index order as `EditGroup.entries`. The targets header zips the
    // two lists together to label the selected groups.
    val groups = EditGroup.entries.map { group ->
        groupName(group)
    }
    // Maps saved keys back to enum values. Keys that match no entry are dropped by `mapNotNull`,
    // and the result is a set for membership checks.
    val selected = groupKeys
        .mapNotNull { key ->
            EditGroup.entries.firstOrNull { it.key == key }
        }.toSet()
    // Every transfer-related control also waits while the preset controller has an operation
    // pending.
    val canTransfer = vm.canTransferEdits && !controller.pending

    // Stores the template and its source label, then preselects targets and moves to the targets
    // page. With allPhotos every photo except the current one is chosen, for example photos [A, B,
    // C] with current B give [A, C]. Otherwise only the current photo is chosen, or nothing if
    // there is none.
    fun chooseTemplate(value: EditTemplate, source: String, allPhotos: Boolean) {
        templateJson = value.toJson().toString()
        sourceName = source
        selectedUris = if (allPhotos) {
            vm.photos.filter { it != vm.currentUri }.map { it.toString() }
        } else {
            listOfNotNull(vm.currentUri?.toString())
        }
        page = "targets"
        localError = null
    }

    // The title resource follows the page. Unknown pages fall back to the copy title.
    val title = when (page) {
        "groups" -> R.string.edit_copy_title
        "presets" -> R.string.edit_presets_title
        "save" -> R.string.edit_save_preset
        "rename" -> R.string.edit_rename_preset
        "targets" -> R.string.edit_select_targets
        else -> R.string.edit_copy_title
    }
    // Resolved during composition because the effect and click lambdas below cannot call
    // `stringResource`.
    val templateUnreadable = stringResource(R.string.edit_template_unreadable)
    val previewError = stringResource(R.string.edit_preview_error)
    // Trimmed, case-insensitive match against existing presets, skipping the one being renamed.
    // With a preset "Warm", typing " warm " counts as taken on save, but not when renaming "Warm"
    // itself.
    val nameTaken = name.isNotBlank() && controller.items.any { item ->
        item.id != editingId && item.name.equals(name.trim(), ignoreCase = true)
    }
    // A name is valid exactly when `normalizedName` does not throw. The thrown exception is
    // discarded, and only success matters.
    val nameValid = runCatching { EditPreset.normalizedName(name) }.isSuccess
    val canSave = nameValid && !nameTaken
    // Converts selected strings back to `Uri` objects in `vm.photos` order. Selected strings that
    // no longer match a photo are left out of what gets previewed and applied.
    val selectedPhotos = vm.photos.filter { it.toString() in selectedUris }

    // Close once an edit transfer has been applied since the sheet opened.
    LaunchedEffect(vm.editTransferRevision) {
        // Any change from the opening revision, in either direction, dismisses the sheet.
        if (vm.editTransferRevision != initialApplied.intValue) {
            onDismiss()
        }
    }
    // Return to the preset list after a save has changed the catalog.
    LaunchedEffect(controller.revision) {
        // Runs when the catalog revision changes. If a save is pending and the revision now
        // differs from the recorded one, for example savedAt 4 and revision 5, it resets the name
        // and returns to the list.
        savedAt?.takeIf { controller.revision != it }?.let {
            page = "presets"
            name = ""
            savedAt = null
        }
    }
    // Re-runs the preview whenever the page, template, selection, picker revision or photo list
    // changes. Compose cancels the previous run when the keys change, so only the newest request
    // writes `preview`.
    LaunchedEffect(page, template, selectedUris, pickerRevision, vm.photos) {
        if (page != "targets") return@LaunchedEffect
        val current = template ?: return@LaunchedEffect
        // Clears the old preview first so notices and paper values from an earlier selection are
        // not shown while the new one loads.
        preview = null
        loading = true
        localError = null
        try {
            preview = vm.previewEditTransfer(current, selectedPhotos)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            localError = previewError
        } finally {
            // Runs on success, failure and cancellation, so the apply button's spinner cannot stay
            // stuck.
            loading = false
        }
    }

    val colors = MaterialTheme.colorScheme
    // Swipe and scrim dismissal are ignored while edits are being applied or a preset operation is
    // pending, which keeps the sheet up until that work ends.
    ModalBottomSheet(
        onDismissRequest = {
            if (!vm.isApplyingEdits && !controller.pending) onDismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = TheiaShapes.sheet,
        containerColor = colors.surfaceContainerLow,
    ) {
        // Labels read up front so click handlers and later branches can use them. `nowarningLabel`
        // is passed into the transfer call on apply.
        val saveLabel = stringResource(R.string.edit_save_preset)
        val renameLabel = stringResource(R.string.edit_rename_preset)
        val chooseLabel = stringResource(R.string.edit_target_choose)
        val nowarningLabel = stringResource(R.string.edit_paper_nowarning)
        // `selectableGroup` marks the content as one group of selectable items for accessibility
        // services.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
            when (page) {
                "groups" -> {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Lists one toggle row per group. Rows are disabled whenever a transfer is
                        // not currently possible.
                        EditGroup.entries.forEach { group ->
                            GroupChoice(
                                group = group,
                                checked = group.key in groupKeys,
                                enabled = canTransfer,
                                onClick = {
                                    groupKeys = EditGroup.entries
                                        .filter { candidate ->
                                            if (candidate == group) {
                                                // Rebuilds the list from the enum order, flipping
                                                // only the clicked group. Keys [LIGHT, COLOR] plus a
                                                // tap on CURVES give [LIGHT, CURVES, COLOR], and
                                                // tapping COLOR again removes it.
                                                candidate.key !in groupKeys
                                            } else {
                                                candidate.key in groupKeys
                                            }
                                        }.map { it.key }
                                },
                            )
                        }
                    }
                    // Moves to the preset list. It needs at least one checked group.
                    Button(
                        onClick = { chooseTemplate(vm.captureEditTemplate(selected), "", allPhotos = true) },
                        enabled = canTransfer && groupKeys.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(chooseLabel) }
                }
                "presets" -> {
                    // Starts a fresh save. The name is cleared and the editing id reset so the
                    // duplicate check and `save` see no existing preset.
                    Button(
                        onClick = {
                            name = ""
                            editingId = null
                            page = "save"
                        },
                        enabled = canTransfer && vm.hasPhoto && !controller.pending,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(saveLabel) }
                    // An empty catalog shows a hint instead of the list.
                    if (controller.items.isEmpty()) {
                        Text(
                            text = stringResource(R.string.edit_presets_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // Height is capped at 360dp with its own scroll so long catalogs do not
                        // push the back button off the sheet.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 360.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Apply targets only the current photo, and apply-all targets the
                            // others. Both go through `chooseTemplate` with the preset's name as
                            // the source.
                            controller.items.forEach { preset ->
                                EditPresetRow(
                                    preset = preset,
                                    enabled = canTransfer,
                                    canSave = vm.hasPhoto && !controller.pending,
                                    onApply = {
                                        chooseTemplate(preset.template, preset.name, allPhotos = false)
                                    },
                                    onApplyAll = {
                                        chooseTemplate(preset.template, preset.name, allPhotos = true)
                                    },
                                    onOverwrite = {
                                        if (controller.overwrite(preset.id, vm.captureEditTemplate(selected))) {
                                            // Recorded only when `overwrite` returns true, so a
                                            // refused overwrite never triggers the return-to-list
                                            // effect.
                                            savedAt = controller.revision
                                        }
                                    },
                                    onRename = {
                                        name = preset.name
                                        editingId = preset.id
                                        page = "rename"
                                    },
                                    onDelete = { deleteId = preset.id },
                                )
                            }
                        }
                    }
                    // Returns to group selection and discards any chosen template, source label,
                    // error and controller status, so the next visit starts clean.
                    TextButton(
                        onClick = {
                            page = "groups"
                            templateJson = null
                            sourceName = ""
                            localError = null
                            controller.clearStatus()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.edit_copy_choose)) }
                }
                "save", "rename" -> {
                    // The name stays raw as typed. Trimming happens only in the duplicate check,
                    // and normalizing only inside the validity check.
                    TextField(
                        value = name,
                        onValueChange = {
                            name = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(stringResource(R.string.edit_preset_name)) },
                        placeholder = { Text(stringResource(R.string.edit_preset_name_hint)) },
                        isError = name.isNotBlank() && (nameTaken || !nameValid),
                        supportingText = when {
                            // A duplicate name takes precedence over an invalid one, so at most
                            // one message shows.
                            nameTaken -> {
                                {
                                    Text(
                                        stringResource(R.string.edit_preset_duplicate),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                            name.isNotBlank() && !nameValid -> {
                                {
                                    Text(
                                        stringResource(R.string.edit_preset_invalid_name),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                            else -> null
                        },
                    )
                    // "save" stores a snapshot of the current edits under the typed name. "rename"
                    // passes only the id and the new name, and it acts only while an id is being
                    // edited.
                    Button(
                        onClick = {
                            if (page == "save") {
                                if (controller.save(
                                        editingId,
                                        name,
                                        vm.captureEditTemplate(selected),
                                    )
                                ) {
                                    savedAt = controller.revision
                                }
                            } else {
                                val current = editingId
                                if (current != null && controller.save(current, name)) {
                                    savedAt = controller.revision
                                }
                            }
                        },
                        enabled = canSave && (
                            page == "save" || vm.canTransferEdits
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (page == "save") saveLabel else renameLabel) }
                    // Leaves the name and editing id as they are. The save button on the list
                    // clears them before the next fresh save.
                    TextButton(
                        onClick = { page = "presets" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.edit_preset_cancel)) }
                }
                else -> {
                    // Targets page, and the branch any unrecognized page also lands in.
                    val value = template
                    // With no parsed template the page cannot work. A one-shot effect sets the
                    // unreadable-template error and goes back to the presets page, where the error
                    // is cleared once another template is chosen.
                    if (value == null) {
                        localError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        LaunchedEffect(Unit) {
                            localError = templateUnreadable
                            page = "presets"
                        }
                    } else {
                        // Header shows the preset name when the template came from a preset.
                        // Otherwise it shows the selected group names, joined in enum order, such
                        // as "Light, Color".
                        Text(
                            text = sourceName.takeIf { it.isNotEmpty() }?.let { name ->
                                stringResource(R.string.edit_preset_source, name)
                            } ?: stringResource(
                                R.string.edit_source_detail,
                                EditGroup.entries.zip(groups)
                                    .filter { (group, _) -> group in selected }
                                    .joinToString(", ") { it.second },
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // For a preset source, the group list is added as a second line under the
                        // name.
                        if (sourceName.isNotEmpty()) {
                            Text(
                                text = stringResource(
                                    R.string.edit_source_detail,
                                    EditGroup.entries.zip(groups)
                                        .filter { (group, _) -> group in value.groups }
                                        .joinToString(", ") { it.second },
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Shows a preview failure on this page, or the unreadable-template message
                        // if one is still set.
                        localError?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (vm.photos.isEmpty()) {
                            Text(
                                text = stringResource(R.string.edit_targets_empty),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            // Selects every photo, the current one included. It is disabled when
                            // the number of selected strings is already at least the photo count.
                            TextButton(
                                onClick = {
                                    selectedUris = vm.photos.map { it.toString() }
                                },
                                enabled = selectedUris.size < vm.photos.size,
                            ) { Text(stringResource(R.string.edit_targets_all)) }
                            Column(
                                modifier = Modifier
                                    .heightIn(max = 360.dp)
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Each row reads its own paper value, notices and unchanged flag
                                // from the latest preview. These stay empty or false while
                                // `preview` is null.
                                vm.photos.forEach { uri ->
                                    TargetChoice(
                                        vm = vm,
                                        uri = uri,
                                        checked = uri.toString() in selectedUris,
                                        enabled = !vm.isApplyingEdits && !controller.pending,
                                        title = vm.queryDisplayName(uri),
                                        error = preview?.targets?.firstOrNull { it.uri == uri }?.problem,
                                        paperValue = preview?.paperValues?.get(uri),
                                        notices = preview?.notices(uri).orEmpty(),
                                        unchanged = preview?.unchanged(uri) == true,
                                        onClick = {
                                            selectedUris = if (uri.toString() in selectedUris) {
                                                selectedUris - uri.toString()
                                            } else {
                                                selectedUris + uri.toString()
                                            }
                                        },
                                    )
                                }
                            }
                        }
                        // Targets bundle the selected photos, the current photo as source and the
                        // decode generation read at click time. Paper values come from the last
                        // preview, or an empty map when there is none.
                        Button(
                            onClick = {
                                preview?.let { vm.applyEditTransfer(it) }
                            },
                            enabled = canTransfer &&
                                selected.isNotEmpty() &&
                                selectedUris.isNotEmpty() &&
                                !loading &&
                                preview != null,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The spinner replaces the count label while the preview loads, and
                            // the label shows how many targets are selected.
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onPrimary,
                                )
                            } else {
                                Text(
                                    text = stringResource(
                                        R.string.edit_apply_targets,
                                        selectedUris.size,
                                    ),
                                )
                            }
                        }
                        // Goes back to wherever the template came from. An empty source means the
                        // group copy path, otherwise the preset list. Template state is then
                        // cleared in both cases.
                        TextButton(
                            onClick = {
                                page = if (sourceName.isEmpty()) "groups" else "presets"
                                templateJson = null
                                sourceName = ""
                                localError = null
                                controller.clearStatus()
                            },
                            enabled = !vm.isApplyingEdits,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                stringResource(
                                    if (sourceName.isEmpty()) R.string.edit_copy_choose
                                    else R.string.edit_targets_change_source
                                ),
                            )
                        }
                    }
                }
            }
            // Shared cancel button for every page, with the same guard as swipe dismissal.
            OutlinedButton(
                onClick = onDismiss,
                enabled = !vm.isApplyingEdits && !controller.pending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.edit_preset_cancel)) }
        }
    }
    // The dialog is shown only while the id still matches a catalog item. If that preset
    // disappears, the dialog goes away even though `deleteId` keeps its value.
    val deleteTarget = deleteId?.let { id ->
        controller.items.firstOrNull { it.id == id }
    }
    // Confirming deletes by id and clears the pending id. Dismissing or cancelling only clears the
    // id.
    if (deleteTarget != null) {
        AlertDialog(
            onDismissRequest = { deleteId = null },
            title = { Text(stringResource(R.string.edit_delete_title)) },
            text = {
                Text(stringResource(R.string.edit_delete_message, deleteTarget.name))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.delete(deleteTarget.id)
                        deleteId = null
                    },
                ) { Text(stringResource(R.string.edit_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteId = null }) {
                    Text(stringResource(R.string.edit_preset_cancel))
                }
            },
        )
    }
}

/**
 * Exhaustive mapping from group to its localized name. Adding an enum entry forces a new branch
 * here.
 */
@Composable
private fun groupName(group: EditGroup): String = stringResource(
    when (group) {
        EditGroup.MATERIAL -> R.string.edit_group_material
        EditGroup.DECODE -> R.string.edit_group_decode
        EditGroup.FILM -> R.string.edit_group_film
        EditGroup.PRINT -> R.string.edit_group_print
        EditGroup.LIGHT -> R.string.edit_group_light
        EditGroup.CURVES -> R.string.edit_group_curves
        EditGroup.COLOR -> R.string.edit_group_color
        EditGroup.VIGNETTE -> R.string.edit_group_vignette
        EditGroup.GEOMETRY -> R.string.edit_group_geometry
        EditGroup.FRAME -> R.string.edit_group_frame
    },
)

/**
 * One row per edit group. The whole row is the toggle target and carries checkbox semantics with
 * the group name as its description.
 */
@Composable
private fun GroupChoice(
    group: EditGroup,
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val label = groupName(group)
    // Checked rows use a raised container color, and the icon tint below switches the same way.
    val color = if (checked) {
        MaterialTheme.colorScheme.surfaceContainerHigh
    } else {
        MaterialTheme.colorScheme.surfaceContainerLow
    }
    // Exhaustive icon mapping, kept beside the name mapping so every group has both.
    val icon = when (group) {
        EditGroup.MATERIAL -> Icons.Rounded.LocalMovies
        EditGroup.DECODE -> Icons.Rounded.WbSunny
        EditGroup.FILM -> Icons.Rounded.Grain
        EditGroup.PRINT -> Icons.Rounded.Print
        EditGroup.LIGHT -> Icons.Rounded.Exposure
        EditGroup.CURVES -> Icons.Rounded.Timeline
        EditGroup.COLOR -> Icons.Rounded.Palette
        EditGroup.VIGNETTE -> Icons.Rounded.Vignette
        EditGroup.GEOMETRY -> Icons.Rounded.Crop
        EditGroup.FRAME -> Icons.Rounded.CropFree
    }
    // Clip comes before background so the fill takes the control shape. Padding comes after
    // `toggleable` so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.control)
            .background(color)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { onClick() },
            )
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No content description, because the merged row semantics already carry the label.
        Icon(
            icon,
            null,
            Modifier.size(20.dp),
            tint = if (checked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // `onCheckedChange` is null, so the checkbox only shows state and taps are handled by the
        // row.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * One selectable photo row on the targets page, showing a thumbnail, a name, a current-photo
 * badge, a per-target error and any preview notices.
 */
@Composable
private fun TargetChoice(
    vm: EditorViewModel,
    uri: Uri,
    checked: Boolean,
    enabled: Boolean,
    title: String?,
    error: String?,
    paperValue: String?,
    notices: Set<EditTransferNotice>,
    unchanged: Boolean,
    onClick: () -> Unit,
) {
    // One-based position in the photo list, so the third photo is labelled with 3. It also serves
    // as the row's accessibility description.
    val fallback = stringResource(
        R.string.edit_target_label,
        vm.photos.indexOf(uri) + 1,
    )
    // Prefers the developed preview and falls back to the raw thumbnail, then to a placeholder
    // icon when neither is loaded yet.
    val thumbnail = vm.developedPreviews[uri] ?: vm.thumbnails[uri]
    // Keyed on the URI, so loading is requested once per photo rather than on every recomposition.
    LaunchedEffect(uri) {
        vm.loadThumbnail(uri)
    }

    val color = if (checked) {
        MaterialTheme.colorScheme.surfaceContainerHigh
    } else {
        MaterialTheme.colorScheme.surfaceContainerLow
    }

    // Same toggle row structure as `GroupChoice`, with the photo's position as the merged
    // description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.control)
            .background(color)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { onClick() },
            )
            .semantics(mergeDescendants = true) { contentDescription = fallback }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(TheiaShapes.compact)
                .background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center,
        ) {
            // The bitmap fits inside the 52dp box without cropping, over a surface-colored
            // background.
            thumbnail?.let {
                Image(
                    it.asImageBitmap(),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } ?: Icon(
                Icons.Rounded.Image,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Name fallback order is the view model's display name, then the URI's last path
            // segment, then the numbered label.
            Text(
                text = title ?: uri.lastPathSegment ?: fallback,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Marks the photo currently open in the editor. It can be selected like any other
            // target.
            if (uri == vm.currentUri) {
                Text(
                    text = stringResource(R.string.edit_current_photo),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            error?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Shown when the preview reports that the transfer would not change this photo.
            if (unchanged) {
                Text(
                    stringResource(R.string.edit_unchanged),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // PAPER_ADJUSTED is formatted with this photo's paper value, or an empty string when
            // none was previewed. Its branch inside the inner `when` only keeps that `when`
            // exhaustive, since the outer `if` already handles it.
            notices.forEach { notice ->
                Text(
                    if (notice == EditTransferNotice.PAPER_ADJUSTED) {
                        stringResource(R.string.edit_paper_adjusted, paperValue.orEmpty())
                    } else {
                        stringResource(
                            when (notice) {
                                EditTransferNotice.RAW_ONLY -> R.string.edit_raw_only
                                EditTransferNotice.PAPER_ADJUSTED -> R.string.edit_paper_adjusted
                                EditTransferNotice.COLOR_REPLACED -> R.string.edit_replace_color
                                EditTransferNotice.CURVES_REPLACED -> R.string.edit_replace_curves
                            },
                        )
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Display-only checkbox, because the row's `toggleable` handles input.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * One saved preset: a tap on the summary applies it to the current photo; the buttons apply it to
 * the other photos, overwrite it with the current edit, rename or delete it.
 */
@Composable
private fun EditPresetRow(
    preset: EditPreset,
    enabled: Boolean,
    canSave: Boolean,
    onApply: () -> Unit,
    onApplyAll: () -> Unit,
    onOverwrite: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val groupNames = EditGroup.entries.map { groupName(it) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.control)
            .background(colors.surfaceContainerHigh)
            .padding(12.dp),
    ) {
        Row(Modifier.clickable(enabled = enabled, onClick = onApply)) {
            EditPresetSummary(preset, colors, groupNames)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onApply, enabled = enabled) { Text(stringResource(R.string.edit_current_photo)) }
            TextButton(onClick = onApplyAll, enabled = enabled) { Text(stringResource(R.string.edit_targets_all)) }
            TextButton(onClick = onOverwrite, enabled = canSave, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.edit_save_current), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onRename, enabled = canSave) { EditRenameIcon(preset) }
            IconButton(onClick = onDelete, enabled = canSave) { EditDeleteIcon(preset) }
        }
    }
}

/**
 * Only callable inside a Row, since it extends RowScope; fillMaxWidth on the Column takes the
 * row's full width.
 */
@Composable
private fun RowScope.EditPresetSummary(
    preset: EditPreset,
    colors: ColorScheme,
    groupNames: List<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = preset.name,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onSurface
        )
        // groupNames is read by enum ordinal, so it needs one entry per constant in declaration
        // order; a shorter list throws IndexOutOfBoundsException.
        Text(
            text = preset.template.groups.joinToString(" · ") { groupNames[it.ordinal] },
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun EditRenameIcon(preset: EditPreset) {
    // The description includes the preset name, so each row's edit icon is announced with its own
    // preset rather than a generic label.
    Icon(
        Icons.Rounded.Edit,
        stringResource(R.string.edit_rename_named, preset.name),
        Modifier.size(20.dp)
    )
}

@Composable
private fun EditDeleteIcon(preset: EditPreset) {
    // The description includes the preset name, so screen readers can tell which preset each row's
    // delete icon removes.
    Icon(
        Icons.Rounded.DeleteOutline,
        stringResource(R.string.edit_delete_named, preset.name),
        Modifier.size(20.dp)
    )
}
