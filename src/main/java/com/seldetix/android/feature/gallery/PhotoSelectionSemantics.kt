/*
 * Semantics block for a photo tile, applied as a function on a SemanticsPropertyReceiver.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

import com.seldetix.android.data.library.SavedPhoto

/**
 * Exposes the photo's label and, while a selection is active, whether the
 * photo is selected to accessibility services.
 */
internal class PhotoSelectionSemantics(
    private val label: String,
    private val selection: PhotoSelectionController,
    private val photo: SavedPhoto,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
        // Outside a selection, neither selected nor toggleableState is set, so the tile is
        // announced only by its label.
        if (selection.active) {
            // The check matches the photo's assetId against the controller's selected collection,
            // not the photo object itself.
            val chosen = photo.assetId in selection.selected
            semantics.selected = chosen
            // ToggleableState(Boolean) maps true to On and false to Off, matching the selected
            // flag set just above.
            semantics.toggleableState = ToggleableState(chosen)
        }
    }
}
