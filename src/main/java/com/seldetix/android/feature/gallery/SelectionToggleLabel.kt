/*
 * Chooses the selection toggle's label text: cancel while selection mode is active, otherwise
 * select, both from string resources, for use inside a row.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
internal fun RowScope.selectionToggleLabel(selection: PhotoSelectionController) {
    Text(
        stringResource(
            if (selection.active) R.string.library_cancel else R.string.photos_select,
        ),
    )
}
