/*
 * Draws one star of a rating control, filled and tinted primary when the controller's draft rating
 * reaches this star's value, outlined otherwise.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

class RatingActionIcon(
    private val controller: PhotoOrganizationController,
    private val value: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Example: draft rating 3 fills stars 1 to 3 and outlines stars 4 and 5.
        val selected = controller.draft.rating >= value
        val starIcon = if (selected) Icons.Rounded.Star else Icons.Rounded.StarBorder
        // Formatted with the value so each star gets its own accessibility description.
        val label = stringResource(R.string.library_rating_action, value)
        Icon(
            imageVector = starIcon,
            contentDescription = label,
            tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
