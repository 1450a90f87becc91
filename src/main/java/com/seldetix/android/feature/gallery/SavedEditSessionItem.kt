/*
 * Renders one lazy-list row offering to restore a saved edit session, showing a title, a detail
 * line built from the session's photo and selected counts, and a restore button. The button does
 * not call onRestore itself; it passes it to the controller's restoreSession. The button is off
 * when the caller passes enabled as false or when the controller reports loading.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldetix.android.R
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.ui.theme.TheiaShapes

@Composable
internal fun LazyItemScope.SavedEditSessionItem(
    session: SavedEditSession,
    controller: SavedPhotosController,
    enabled: Boolean,
    onRestore: (SavedEditSession) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.panel)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Weight 1f gives the text column all the width the button leaves, so long localized text
        // wraps instead of pushing the button out of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.photos_session_title), style = MaterialTheme.typography.titleSmall)
            // The photo count and then the selected count are passed as the resource's first and
            // second format arguments, so a session of 12 photos with 3 selected supplies (12, 3).
            Text(stringResource(R.string.photos_session_detail, session.photos.size, session.selected.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Both conditions must hold, so enabled true while the controller is loading still gives a
        // disabled button. The 48 dp minimum height keeps the touch target large when the label is
        // short.
        TextButton(onClick = { controller.restoreSession(onRestore) }, enabled = enabled && !controller.loading, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.photos_session_restore_action)) }
    }
}
