/*
 * Draws the saved-photos top bar as one row: back arrow, title, selection toggle and, outside
 * selection mode, reset and import buttons. Button states come from the selection controller and
 * the enabled/canAct flags, and clicks go to the selection, the photos controller or the
 * callbacks.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

@Composable
internal fun SavedPhotosTopBar(
    selection: PhotoSelectionController,
    onBack: () -> Unit,
    enabled: Boolean,
    canAct: Boolean,
    controller: SavedPhotosController,
    onImport: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp)
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Back first leaves selection mode by clearing it, and calls onBack only when no selection
        // is active; keyed on selection and onBack so the lambda is rebuilt when either changes.
        val navigate = remember(selection, onBack) {
            {
                if (selection.active) selection.clear()
                else onBack()
            }
        }
        IconButton(
            onClick = navigate,
            enabled = enabled && !selection.pending,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // In selection mode the title shows the selected count, e.g. three selected photos pass 3
        // as the format argument.
        val title = if (selection.active) {
            stringResource(R.string.photos_selected, selection.selected.size)
        } else {
            stringResource(R.string.photos_title)
        }
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        val enterSelection = remember(selection) {
            {
                if (selection.active) selection.clear()
                else selection.begin()
            }
        }
        TextButton(
            onClick = enterSelection,
            enabled = canAct && (selection.active || controller.photos.isNotEmpty()),
        ) {
            selectionToggleLabel(selection)
        }
        // Reset and import buttons are hidden during selection mode.
        if (!selection.active) {
            val clearSearch = remember(controller) {
                {
                    controller.updateSearch("")
                    controller.clearFilters()
                }
            }
            IconButton(onClick = clearSearch, enabled = canAct) {
                Icon(Icons.Filled.Backspace, contentDescription = null)
            }
            IconButton(onClick = onImport, enabled = canAct) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}
