/*
 * Builds the organization UI for saved photos from one PhotoOrganizationController: a bottom sheet
 * for a single target photo (rating, label and album membership), an album manager dialog, and
 * dialogs for naming and deleting albums. The controller's state decides which of these appear on
 * each composition. target and albumManager choose between the sheet and the manager,
 * metadataTarget is passed to open() once, and albumTarget raises a create-album dialog. Every
 * control is disabled while controller.pending is true, and controller.error is shown in the
 * surface currently on top. The small classes at the end each render one string resource as slot
 * content.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.ui.theme.TheiaShapes

/** The values a metadata form starts from: the photo's rating and label. */
data class SavedLibraryEditMetadataForm(val rating: Int, val label: PhotoLabel) {
    /**
     * Takes the photo's stored rating and label, so a form built from a SavedPhoto starts equal to
     * what is saved.
     */
    constructor(photo: SavedPhoto) : this(photo.rating, photo.label)
}

/**
 * The organization sheet of one photo (rating, label, albums), the album manager and the album
 * name dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PhotoOrganizationSheets(controller: PhotoOrganizationController) {
    val photo = controller.target
    // The sheet needs a target photo and a closed album manager. When albumManager turns true, the
    // manager below is shown instead, even if a target is still set.
    if (photo != null && !controller.albumManager) {
        // A swipe or scrim dismissal goes through CloseSheetAction. The header's close button
        // below uses CloseControllerAction, a different action.
        ModalBottomSheet(onDismissRequest = CloseSheetAction(controller)) {
            LazyColumn(
                Modifier.padding(horizontal = 24.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            OrganizeTitle.INSTANCE()
                            Text(photo.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Disabled while a change is pending, so this button can't close the sheet
                        // in the middle of a request.
                        IconButton(onClick = CloseControllerAction(controller), enabled = !controller.pending) {
                            androidx.compose.material3.Icon(SpektralIcons.Close, stringResource(R.string.cd_close))
                        }
                    }
                }
                // Slots typed for LazyItemScope receive the item scope as this. The heading
                // classes ignore it.
                item(content = { RatingHeading.INSTANCE(this) })
                // The FlowRow wraps whatever RatingRowContent(controller) draws when it is invoked
                // in the row's scope.
                item { FlowRow { with(RatingRowContent(controller)) { invoke() } } }
                item(content = { ColorLabelHeading.INSTANCE(this) })
                // Shows the draft label, not the saved one, so an unsaved pick stays visible. A
                // null value from LabelChoices is dropped, and controller.label is called only
                // with a non-null label.
                item { LabelChoices(controller.draft.label, false) { value -> value?.let(controller::label) } }
                item { AlbumsHeading.INSTANCE() }
                // Keyed by album id, so each row keeps its identity when albums are added, removed
                // or reordered.
                items(controller.albums, key = { it.id }) { album -> AlbumMembershipRow(album, controller) }
                // The error item exists only while controller.error is non-null. It sits just
                // above the action buttons.
                controller.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = controller::manageAlbums,
                            enabled = !controller.pending,
                            content = { ManageAlbumsButtonLabel.INSTANCE(this) },
                        )
                        // Save needs both no pending work and hasChanges. heightIn keeps the
                        // button at least 48dp tall whatever its label.
                        Button(
                            onClick = controller::save,
                            enabled = !controller.pending && controller.hasChanges,
                            modifier = Modifier.heightIn(min = 48.dp),
                            shape = TheiaShapes.control,
                            content = { SaveOrganizationLabel.INSTANCE(this) },
                        )
                    }
                }
            }
        }
    }
    // Composed apart from the target check above, so the manager shows whenever albumManager is
    // true, with or without a target photo.
    if (controller.albumManager) AlbumManager(controller)
    // A metadata target (rating and label) opens the organization sheet above.
    controller.metadataTarget?.let { photo -> LaunchedEffect(photo) { controller.metadataTarget = null; controller.open(photo) } }
    // A row acted on while actions were blocked asks for a new album instead.
    controller.albumTarget?.let {
        // The typed name lives on controller.albumName rather than in local state. Dismissing
        // clears albumTarget directly. Confirming passes createAlbum a callback that clears it.
        AlbumNameDialog(
            controller,
            title = { CreateAlbumTitle.INSTANCE() },
            name = controller.albumName,
            onName = { controller.albumName = it },
            onDismiss = { controller.albumTarget = null },
            onConfirm = { controller.createAlbum(controller.albumName) { controller.albumTarget = null } },
        )
    }
}

/**
 * Album list with create, rename and delete. Four remembered values drive its sub-dialogs: naming
 * shows the name dialog, and renamed holds the album being renamed, or null when creating. name
 * holds the edited text, and deleting holds the album awaiting confirmation. This state lives only
 * while the manager is composed, so reopening the manager starts with every dialog closed.
 */
@Composable
private fun AlbumManager(controller: PhotoOrganizationController) {
    val renamed = remember { mutableStateOf<PhotoAlbum?>(null) }
    val naming = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // Non-null shows DeleteAlbumDialog for that album. That dialog sets it back to null to close
    // itself.
    val deleting = remember { mutableStateOf<PhotoAlbum?>(null) }
    // The confirm button and an outside dismissal both run CloseControllerAction. The dismiss slot
    // holds the create button. It resets renamed to null and name to empty, opens the name dialog
    // and clears any shown error, so create always starts blank.
    AlertDialog(
        onDismissRequest = CloseControllerAction(controller),
        confirmButton = {
            TextButton(
                onClick = CloseControllerAction(controller),
                enabled = !controller.pending,
                content = { CloseOrganizationLabel.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { renamed.value = null; name.value = ""; naming.value = true; controller.dismissError() },
                enabled = !controller.pending,
                content = { CreateAlbumButtonLabel.INSTANCE(this) },
            )
        },
        title = { ManageAlbumsTitle.INSTANCE() },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With no albums, the list shows only this hint, plus the error line if there is
                // one.
                if (controller.albums.isEmpty()) item(content = { AlbumEmptyHint.INSTANCE(this) })
                items(controller.albums, key = { it.id }) { album ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(album.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // RenameAlbumAction runs first, then the field is seeded with the album's
                        // current name. For example, renaming an album called Trip opens the
                        // dialog with Trip already typed.
                        IconButton(
                            onClick = {
                                RenameAlbumAction(album, controller, renamed, naming)()
                                name.value = album.name
                            },
                            enabled = !controller.pending,
                            content = { RenameAlbumIcon(album)() },
                        )
                        // DeleteAlbumAction receives the same deleting state that the dialog at
                        // the end of this function reads.
                        IconButton(
                            onClick = DeleteAlbumAction(album, controller, deleting),
                            enabled = !controller.pending,
                            content = { DeleteAlbumIcon(album)() },
                        )
                    }
                }
                // While a name or delete dialog is open, this error line is hidden because those
                // dialogs show controller.error themselves. This keeps one error from appearing
                // twice.
                if (!naming.value && deleting.value == null) {
                    controller.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
                }
            }
        },
    )
    // target is read when the dialog composes. Null means create and non-null means rename of that
    // album's id. Either call closes the dialog only through the callback it is given.
    if (naming.value) {
        val target = renamed.value
        AlbumNameDialog(
            controller,
            title = {
                if (target == null) CreateAlbumTitle.INSTANCE()
                else RenameAlbumTitle.INSTANCE()
            },
            name = name.value,
            onName = { name.value = it },
            onDismiss = { naming.value = false },
            onConfirm = {
                if (target == null) controller.createAlbum(name.value) { naming.value = false }
                else controller.renameAlbum(target.id, name.value) { naming.value = false }
            },
        )
    }
    // The album is read from state, so clearing deleting removes the dialog on the next
    // recomposition.
    deleting.value?.let { album -> DeleteAlbumDialog(controller, album, deleting) }
}

/**
 * Shared dialog for creating and renaming albums. The caller owns the text and passes it in as
 * name, and onName reports edits. Save is enabled only for a non-blank name, so an empty field or
 * one of only spaces keeps it disabled. Outside dismissal is ignored while pending, so a request
 * in flight keeps its dialog open.
 */
@Composable
private fun AlbumNameDialog(
    controller: PhotoOrganizationController,
    title: @Composable () -> Unit,
    name: String,
    onName: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!controller.pending) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !controller.pending && name.isNotBlank(),
                content = { SaveButtonLabel.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !controller.pending,
                content = { NameCancelLabel.INSTANCE(this) },
            )
        },
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit forwards the text and clears controller.error, so a stale error such
                // as one from a rejected name disappears as soon as the user types.
                OutlinedTextField(
                    value = name,
                    onValueChange = { onName(it); controller.dismissError() },
                    enabled = !controller.pending,
                    label = { AlbumNameLabel.INSTANCE() },
                    placeholder = { AlbumNamePlaceholder.INSTANCE() },
                    singleLine = true,
                    shape = TheiaShapes.control,
                )
                // The error shows under the field, inside this dialog, rather than in the manager
                // behind it.
                controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Confirmation for deleting one album. deleting belongs to AlbumManager, and setting it to null
 * closes this dialog. That happens on cancel, on outside dismissal when nothing is pending, or in
 * the callback passed to deleteAlbum.
 */
@Composable
private fun DeleteAlbumDialog(controller: PhotoOrganizationController, album: PhotoAlbum, deleting: MutableState<PhotoAlbum?>) {
    AlertDialog(
        onDismissRequest = { if (!controller.pending) deleting.value = null },
        confirmButton = {
            TextButton(
                onClick = { controller.deleteAlbum(album.id) { deleting.value = null } },
                enabled = !controller.pending,
                content = { DeleteButtonLabel.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { deleting.value = null },
                enabled = !controller.pending,
                content = { DeleteCancelLabel.INSTANCE(this) },
            )
        },
        title = { DeleteAlbumTitle.INSTANCE() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The album's name is shown first, so the user can see which album the hint and
                // the delete button apply to.
                Text(album.name)
                AlbumDeleteHint.INSTANCE()
                // Errors from deleteAlbum stay visible here, because the manager hides its own
                // error line while deleting is set.
                controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

// The slot contents that ComposableSingletons$PhotoLibraryOrganizationUiKt holds.
internal class OrganizeTitle : @Composable () -> Unit {
    /**
     * INSTANCE is created once in the companion, so every use passes the same object as slot
     * content.
     */
    @Composable override fun invoke() = Text(stringResource(R.string.library_organize), style = MaterialTheme.typography.titleLarge)
    companion object { val INSTANCE = OrganizeTitle() }
}

/**
 * Typed for LazyItemScope so it can be passed straight to item(content = ...). The scope argument
 * is not used.
 */
internal class RatingHeading : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_rating), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = RatingHeading() }
}

internal class ColorLabelHeading : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_color_label), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = ColorLabelHeading() }
}

/**
 * RowScope-typed labels match the content slot of Button and TextButton. The scope is not used.
 */
internal class SaveButtonLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_save))
    companion object { val INSTANCE = SaveButtonLabel() }
}

internal class DeleteButtonLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_delete))
    companion object { val INSTANCE = DeleteButtonLabel() }
}

internal class AlbumDeleteHint : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_delete_hint))
    companion object { val INSTANCE = AlbumDeleteHint() }
}

/**
 * Uses onSurfaceVariant so the hint reads as secondary to the album names.
 */
internal class AlbumEmptyHint : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_album_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
    companion object { val INSTANCE = AlbumEmptyHint() }
}

internal class RenameAlbumTitle : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_rename))
    companion object { val INSTANCE = RenameAlbumTitle() }
}

internal class ManageAlbumsTitle : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_manage))
    companion object { val INSTANCE = ManageAlbumsTitle() }
}

internal class DeleteCancelLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_cancel))
    companion object { val INSTANCE = DeleteCancelLabel() }
}

/**
 * Shares its string with CreateAlbumTitle. This one takes RowScope for a button slot.
 */
internal class CreateAlbumButtonLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_album_create))
    companion object { val INSTANCE = CreateAlbumButtonLabel() }
}

/**
 * Takes no scope, so it fits a dialog title slot.
 */
internal class CreateAlbumTitle : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_create))
    companion object { val INSTANCE = CreateAlbumTitle() }
}

internal class AlbumsHeading : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_albums), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = AlbumsHeading() }
}

internal class SaveOrganizationLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_save))
    companion object { val INSTANCE = SaveOrganizationLabel() }
}

internal class AlbumNameLabel : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_name))
    companion object { val INSTANCE = AlbumNameLabel() }
}

internal class CloseOrganizationLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_organization_close))
    companion object { val INSTANCE = CloseOrganizationLabel() }
}

/**
 * Shares its string with ManageAlbumsTitle but takes RowScope for the TextButton in the sheet.
 */
internal class ManageAlbumsButtonLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_album_manage))
    companion object { val INSTANCE = ManageAlbumsButtonLabel() }
}

internal class AlbumNamePlaceholder : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_name_hint))
    companion object { val INSTANCE = AlbumNamePlaceholder() }
}

internal class DeleteAlbumTitle : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_delete))
    companion object { val INSTANCE = DeleteAlbumTitle() }
}

/**
 * Same string as DeleteCancelLabel, used in the name dialog's cancel button.
 */
internal class NameCancelLabel : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_cancel))
    companion object { val INSTANCE = NameCancelLabel() }
}
