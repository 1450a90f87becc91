/*
 * Shows a progress bar while the controller checks a source. Only when checkingAsset is non-null
 * does it add a status line and a cancel button. The status text and the button's enabled state
 * both follow committingSource, so once the check is committing the text changes and cancelling is
 * blocked.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldetix.android.R

@Composable
internal fun LazyItemScope.SourceCheckingItem(controller: SavedPhotosController) {
    // The bar is drawn whenever this item is shown, even when checkingAsset is null and no status
    // row follows.
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (controller.checkingAsset != null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (controller.committingSource) stringResource(R.string.photos_check_committing) else stringResource(R.string.photos_check_running),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            // The function reference calls cancelSourceCheck with no arguments on tap. The 48 dp
            // minimum height keeps the touch target large.
            TextButton(onClick = controller::cancelSourceCheck, enabled = !controller.committingSource, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.cancel)) }
        }
    }
}
