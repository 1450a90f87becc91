/*
 * Shows an organization error message in the theme's error color and style, followed by a dismiss
 * button wired to the controller's organization.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
internal fun OrganizationErrorMessage(message: String, controller: SavedPhotosController) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
    // A bound method reference, so each click calls dismissError on this controller's organization
    // directly.
    TextButton(onClick = controller.organization::dismissError) {
        Text(stringResource(R.string.action_dismiss))
    }
}
