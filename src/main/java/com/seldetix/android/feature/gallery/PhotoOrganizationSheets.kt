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
    if (photo != null && !controller.albumManager) {
        ModalBottomSheet(onDismissRequest = CloseSheetAction(controller)) {
            LazyColumn(
                Modifier.padding(horizontal = 24.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            `ComposableSingletons$PhotoLibraryOrganizationUiKt$1`.INSTANCE()
                            Text(photo.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        IconButton(onClick = CloseControllerAction(controller), enabled = !controller.pending) {
                            androidx.compose.material3.Icon(SpektralIcons.Close, stringResource(R.string.cd_close))
                        }
                    }
                }
                item(content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$2`.INSTANCE(this) })
                item { FlowRow { with(RatingRowContent(controller)) { invoke() } } }
                item(content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$3`.INSTANCE(this) })
                item { LabelChoices(controller.draft.label, false) { value -> value?.let(controller::label) } }
                item { `ComposableSingletons$PhotoLibraryOrganizationUiKt$16`.INSTANCE() }
                items(controller.albums, key = { it.id }) { album -> AlbumMembershipRow(album, controller) }
                controller.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = controller::manageAlbums,
                            enabled = !controller.pending,
                            content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$20`.INSTANCE(this) },
                        )
                        Button(
                            onClick = controller::save,
                            enabled = !controller.pending && controller.hasChanges,
                            modifier = Modifier.heightIn(min = 48.dp),
                            shape = TheiaShapes.control,
                            content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$17`.INSTANCE(this) },
                        )
                    }
                }
            }
        }
    }
    if (controller.albumManager) AlbumManager(controller)
    // A metadata target (rating and label) opens the organization sheet above.
    controller.metadataTarget?.let { photo -> LaunchedEffect(photo) { controller.metadataTarget = null; controller.open(photo) } }
    // A row acted on while actions were blocked asks for a new album instead.
    controller.albumTarget?.let {
        AlbumNameDialog(
            controller,
            title = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$15`.INSTANCE() },
            name = controller.albumName,
            onName = { controller.albumName = it },
            onDismiss = { controller.albumTarget = null },
            onConfirm = { controller.createAlbum(controller.albumName) { controller.albumTarget = null } },
        )
    }
}

@Composable
private fun AlbumManager(controller: PhotoOrganizationController) {
    val renamed = remember { mutableStateOf<PhotoAlbum?>(null) }
    val naming = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<PhotoAlbum?>(null) }
    AlertDialog(
        onDismissRequest = CloseControllerAction(controller),
        confirmButton = {
            TextButton(
                onClick = CloseControllerAction(controller),
                enabled = !controller.pending,
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$19`.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { renamed.value = null; name.value = ""; naming.value = true; controller.dismissError() },
                enabled = !controller.pending,
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$14`.INSTANCE(this) },
            )
        },
        title = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$12`.INSTANCE() },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (controller.albums.isEmpty()) item(content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$10`.INSTANCE(this) })
                items(controller.albums, key = { it.id }) { album ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(album.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        IconButton(
                            onClick = {
                                RenameAlbumAction(album, controller, renamed, naming)()
                                name.value = album.name
                            },
                            enabled = !controller.pending,
                            content = { RenameAlbumIcon(album)() },
                        )
                        IconButton(
                            onClick = DeleteAlbumAction(album, controller, deleting),
                            enabled = !controller.pending,
                            content = { DeleteAlbumIcon(album)() },
                        )
                    }
                }
                if (!naming.value && deleting.value == null) {
                    controller.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
                }
            }
        },
    )
    if (naming.value) {
        val target = renamed.value
        AlbumNameDialog(
            controller,
            title = {
                if (target == null) `ComposableSingletons$PhotoLibraryOrganizationUiKt$15`.INSTANCE()
                else `ComposableSingletons$PhotoLibraryOrganizationUiKt$11`.INSTANCE()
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
    deleting.value?.let { album -> DeleteAlbumDialog(controller, album, deleting) }
}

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
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$4`.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !controller.pending,
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$23`.INSTANCE(this) },
            )
        },
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { onName(it); controller.dismissError() },
                    enabled = !controller.pending,
                    label = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$18`.INSTANCE() },
                    placeholder = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$21`.INSTANCE() },
                    singleLine = true,
                    shape = TheiaShapes.control,
                )
                controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun DeleteAlbumDialog(controller: PhotoOrganizationController, album: PhotoAlbum, deleting: MutableState<PhotoAlbum?>) {
    AlertDialog(
        onDismissRequest = { if (!controller.pending) deleting.value = null },
        confirmButton = {
            TextButton(
                onClick = { controller.deleteAlbum(album.id) { deleting.value = null } },
                enabled = !controller.pending,
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$5`.INSTANCE(this) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { deleting.value = null },
                enabled = !controller.pending,
                content = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$13`.INSTANCE(this) },
            )
        },
        title = { `ComposableSingletons$PhotoLibraryOrganizationUiKt$22`.INSTANCE() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(album.name)
                `ComposableSingletons$PhotoLibraryOrganizationUiKt$6`.INSTANCE()
                controller.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

// The slot contents that ComposableSingletons$PhotoLibraryOrganizationUiKt holds.
internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$1` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_organize), style = MaterialTheme.typography.titleLarge)
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$1`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$2` : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_rating), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$2`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$3` : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_color_label), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$3`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$4` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_save))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$4`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$5` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_delete))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$5`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$6` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_delete_hint))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$6`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$10` : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) = Text(stringResource(R.string.library_album_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$10`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$11` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_rename))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$11`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$12` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_manage))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$12`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$13` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_cancel))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$13`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$14` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_album_create))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$14`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$15` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_create))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$15`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$16` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_albums), style = MaterialTheme.typography.titleMedium)
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$16`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$17` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_save))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$17`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$18` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_name))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$18`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$19` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_organization_close))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$19`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$20` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.library_album_manage))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$20`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$21` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_name_hint))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$21`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$22` : @Composable () -> Unit {
    @Composable override fun invoke() = Text(stringResource(R.string.library_album_delete))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$22`() }
}

internal class `ComposableSingletons$PhotoLibraryOrganizationUiKt$23` : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(stringResource(R.string.action_cancel))
    companion object { val INSTANCE = `ComposableSingletons$PhotoLibraryOrganizationUiKt$23`() }
}
