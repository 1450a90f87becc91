/*
 * Shows a refresh error in the theme's error color and style, with a retry button that calls
 * refresh on the same controller again.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
internal fun RefreshErrorMessage(message: String, controller: SavedPhotosController) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Bound reference to controller.refresh, so retrying acts on the controller passed in here.
    TextButton(onClick = controller::refresh) {
        Text(stringResource(R.string.action_retry))
    }
}
