/*
 * Shows the helper line for the photo list: the selection-detail text while a selection is active,
 * the general photos hint otherwise.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

@Composable
internal fun SelectionDetailText(selection: PhotoSelectionController) {
    // Uses the muted onSurfaceVariant color and a 16 dp bottom padding to separate the text from
    // whatever follows.
    Text(
        text = stringResource(if (selection.active) R.string.photos_selection_detail else R.string.photos_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(bottom = 16.dp),
    )
}
