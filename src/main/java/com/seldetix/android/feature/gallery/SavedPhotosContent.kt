/*
 * Builds the scrollable body of the saved photos screen as a lazy list whose items are decided by
 * controller and selection state. The returned lambda takes the scaffold insets and uses them to
 * pad a centered box. Inside it, the list stacks header, session, status and error items above the
 * photo rows, with an optional load-more item at the end. Row callbacks do not perform actions
 * themselves: they record the chosen photo in controller.organization fields or in checkTarget, or
 * launch the source picker. canAct decides which of these each branching action does.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.library.SavedPhoto

/**
 * This returns a composable lambda rather than drawing UI, so the caller can pass it wherever
 * content that takes PaddingValues is expected. Nothing is drawn until it is called with insets.
 */
@Composable
internal fun savedPhotosContent(
    selection: PhotoSelectionController,
    controller: SavedPhotosController,
    canAct: Boolean,
    enabled: Boolean,
    onRestore: (SavedEditSession) -> Unit,
    onImport: () -> Unit,
    onOpen: (Uri) -> Unit,
    prepareVersions: () -> Unit,
    sourcePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    checkTarget: MutableState<SavedPhoto?>,
): @Composable (PaddingValues) -> Unit = { insets ->
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 860dp width cap and the box's TopCenter alignment keep the list as a centered column
        // on wide screens. On narrow screens the list fills the width.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 860.dp)
                .fillMaxSize()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are declared in a fixed order, so the selection text and the filter bar always
            // come first and scroll away with the list.
            item { SelectionDetailText(selection) }
            item { with(LibraryFilterItem(controller, canAct, selection)) { Content() } }
            // The unfinished-session card appears only when the saved session has at least one
            // photo and selection mode is off. A null session or an empty photo list adds no item.
            controller.savedSession
                ?.takeIf { it.photos.isNotEmpty() && !selection.active }
                ?.let { session ->
                    item {
                        SavedEditSessionItem(
                            enabled = enabled,
                            controller = controller,
                            onRestore = onRestore,
                            session = session,
                        )
                    }
                }
            // Each status and error item appears only while its value is set, so several can stack
            // at once, for example a selection error above a refresh error.
            if (controller.loading) item { SourceCheckingItem(controller) }
            controller.sourceMessage?.let { message ->
                item { SourceMessageCard(message) }
            }
            selection.message?.let { message -> item { MessageCard(message) } }
            selection.error?.let { message -> item { with(ErrorMessageItem(message)) { invoke() } } }
            controller.sessionError?.let { message -> item { SessionErrorCard(message) } }
            controller.error?.let { message -> item { RefreshErrorMessage(message, controller) } }
            // The organization error gets its own card only while no organization target is set
            // and the album manager is not shown.
            if (controller.organization.target == null &&
                !controller.organization.albumManager
            ) {
                controller.organization.error?.let { message ->
                    item {
                        OrganizationErrorMessage(message, controller)
                    }
                }
            }
            // The empty state needs all three conditions. With no photos but loading true, the
            // checking item shows instead; with an error, the refresh error card stands alone.
            if (controller.photos.isEmpty() && !controller.loading &&
                controller.error == null
            ) {
                item {
                    EmptyStateItem(
                        controller = controller,
                        enabled = enabled,
                        onImport = onImport,
                    )
                }
            }
            // Keying rows by assetId keeps each row's state tied to its photo when the list
            // changes. LazyColumn requires these keys to be unique.
            items(
                items = controller.photos,
                key = { photo -> photo.assetId },
            ) { photo ->
                SavedPhotoRow(
                    photo = photo,
                    controller = controller,
                    selection = selection,
                    selectionMode = canAct,
                    onOpen = onOpen,
                    enabled = enabled,
                    onPrepareVersions = prepareVersions,
                    onImportVersion = {
                        if (!canAct) {
                            // When canAct is false, this action and the other branching row
                            // actions all clear the selection and start album assignment for this
                            // photo with an empty album name, instead of doing their own work.
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            // Opening the metadata editor builds a fresh form from the photo and
                            // clears any earlier metadata error. onEdit below does the same.
                            controller.organization.metadataTarget = photo
                            controller.organization.metadataForm =
                                SavedLibraryEditMetadataForm(photo)
                            controller.organization.metadataError = null
                        }
                    },
                    onRelinkSource = {
                        if (!canAct) {
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            // The picker accepts only the image/jpeg MIME type, so only JPEG files
                            // can be chosen as the new source.
                            sourcePicker.launch(arrayOf("image/jpeg"))
                        }
                    },
                    onShowVersions = {
                        if (!canAct) {
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            controller.organization.versionTarget = photo
                            controller.organization.versionError = null
                        }
                    },
                    onShowAlbums = {
                        if (!canAct) {
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            controller.openAlbums(photo)
                        }
                    },
                    onEdit = {
                        if (!canAct) {
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            controller.organization.metadataTarget = photo
                            controller.organization.metadataForm =
                                SavedLibraryEditMetadataForm(photo)
                            controller.organization.metadataError = null
                        }
                    },
                    onCheck = { checkTarget.value = photo },
                    onDelete = {
                        if (!canAct) {
                            selection.clear()
                            controller.organization.albumTarget = photo
                            controller.organization.albumName = ""
                        } else {
                            // Deletion only records the target here; this callback removes
                            // nothing.
                            controller.organization.deleteTarget = photo
                        }
                    },
                )
            }
            // The load-more item is always last and appears only while the controller reports more
            // photos.
            if (controller.hasMore) item { with(LoadMoreItem(controller)) { Content() } }
        }
    }
}
