/*
 * Labels the gallery filter button from the controller's filter state: the clear-filter text while
 * a filter is active, the import text otherwise.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
internal fun FilterButtonLabel(controller: SavedPhotosController) {
    Text(
        text = stringResource(
            if (controller.filter.active) R.string.library_filter_clear else R.string.photos_import,
        ),
    )
}
