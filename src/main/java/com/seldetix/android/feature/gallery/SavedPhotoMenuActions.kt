/*
 * Factories that capture a photo, its controllers and the menu's open flag, and return a () ->
 * Unit. Nothing happens until the returned lambda is invoked.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.seldetix.android.data.library.SavedPhoto

// Click handlers of SavedPhotoMenuContent; each closes the menu first.
internal fun BeginSelectionMenuAction(selection: PhotoSelectionController, photo: SavedPhoto, menu: MutableState<Boolean>): () -> Unit =
    { menu.value = false; BeginSelectionAction(selection, photo)() }

/**
 * prepareVersions runs before controller.versions.open(photo), so its work is done before versions
 * open.
 */
internal fun OpenVersionsMenuAction(prepareVersions: () -> Unit, controller: SavedPhotosController, photo: SavedPhoto, menu: MutableState<Boolean>): () -> Unit =
    { menu.value = false; prepareVersions(); controller.versions.open(photo) }

internal fun OpenAlbumsMenuAction(controller: SavedPhotosController, photo: SavedPhoto, menu: MutableState<Boolean>): () -> Unit =
    { menu.value = false; controller.openAlbums(photo) }

/**
 * Performs no check itself. It only stores the photo in checkTarget for whatever reads that state.
 */
internal fun CheckSourceMenuAction(photo: SavedPhoto, menu: MutableState<Boolean>, checkTarget: MutableState<SavedPhoto?>): () -> Unit =
    { menu.value = false; checkTarget.value = photo }

/**
 * prepareRelink(photo) runs before the picker launches, so it always precedes the picked Uri,
 * which arrives later. The picker is restricted to image/jpeg.
 */
internal fun RelinkSourceMenuAction(
    controller: SavedPhotosController,
    photo: SavedPhoto,
    sourcePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    menu: MutableState<Boolean>,
): () -> Unit = { menu.value = false; controller.prepareRelink(photo); sourcePicker.launch(arrayOf("image/jpeg")) }
