/*
 * A lazy-list item reads controller.filter.active three times, once each for the title, the hint
 * and the button action, so all three flip together when the filter changes. The button label
 * comes from FilterButtonLabel with the same controller. The import path goes through the caller's
 * onImport callback; nothing here starts an import itself.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * The in-scroll empty state: an icon, a title and hint that depend on whether
 * a filter is active, and a button that either clears the filter or imports.
 */
@Composable
internal fun LazyItemScope.EmptyStateItem(controller: SavedPhotosController, enabled: Boolean, onImport: () -> Unit) {
    // Width fills the list and 56dp of vertical padding places the block inside the scrolling
    // content.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and read the texts instead.
        Icon(Icons.Rounded.Image, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Text(
            stringResource(
                if (controller.filter.active) R.string.library_no_results else R.string.photos_empty,
            ),
            Modifier.padding(top = 20.dp, bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            stringResource(
                if (controller.filter.active) R.string.library_no_results_hint else R.string.photos_empty_hint,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The button is disabled when the caller passes enabled as false, and also while
        // controller.organization.pending is true, so neither path can run in that window.
        Button(
            onClick = {
                // With an active filter the button resets it instead of importing.
                if (controller.filter.active) {
                    // It passes a PhotoLibraryFilter built only from its default arguments.
                    controller.applyFilter(PhotoLibraryFilter())
                } else {
                    onImport()
                }
            },
            modifier = Modifier.padding(top = 24.dp).heightIn(min = 48.dp),
            enabled = enabled && !controller.organization.pending,
            shape = TheiaShapes.control,
        ) { FilterButtonLabel(controller) }
    }
}
