/*
 * Builds the five entries of a saved photo's dropdown menu, each a fixed German label whose click
 * handler comes from a separate action factory. The class captures the menu Boolean state, the
 * selection and photos controllers, a version-preparation callback, a picker launcher and the
 * check-target state, and passes each factory only the values it needs, with menu going to every
 * one.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldetix.android.data.library.SavedPhoto

private class SavedPhotoMenuContent(
    private val menu: MutableState<Boolean>,
    private val selection: PhotoSelectionController,
    private val photo: SavedPhoto,
    private val prepareVersions: () -> Unit,
    private val controller: SavedPhotosController,
    private val sourcePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val checkTarget: MutableState<SavedPhoto?>,
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text(text = "Bearbeiten") },
            onClick = remember(menu, selection, photo) {
                BeginSelectionMenuAction(selection, photo, menu)
            },
        )
        DropdownMenuItem(
            text = { Text(text = "Aenderungen vergleichen") },
            onClick = remember(menu, prepareVersions, controller, photo) {
                OpenVersionsMenuAction(prepareVersions, controller, photo, menu)
            },
        )
        DropdownMenuItem(
            text = { Text(text = "Kopie verbessern") },
            onClick = remember(menu, controller, photo) {
                OpenAlbumsMenuAction(controller, photo, menu)
            },
        )
        DropdownMenuItem(
            text = { Text(text = "Pruefen") },
            onClick = remember(menu, photo) {
                CheckSourceMenuAction(photo, menu, checkTarget)
            },
        )
        DropdownMenuItem(
            text = { Text(text = "KI-Quelle ersetzen") },
            onClick = remember(menu, controller, photo, sourcePicker) {
                RelinkSourceMenuAction(controller, photo, sourcePicker, menu)
            },
        )
    }
}
