/*
 * Builds a five-star rating editor for the controller's draft, plus a clear button. Each star
 * reads the draft to decide its checked state and calls controller.rating with a new value. Every
 * control is disabled while controller.pending is true.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

@OptIn(ExperimentalLayoutApi::class)
class RatingRowContent(
    private val controller: PhotoOrganizationController,
) {
    @Composable operator fun FlowRowScope.invoke() {
        repeat(5) { index ->
            val value = index + 1
            val selected = controller.draft.rating >= value
            // Tapping the current rating again clears it
            val checkedToggle = remember(controller, value) {
                { _: Boolean -> controller.rating(if (controller.draft.rating == value) 0 else value) }
            }
            IconToggleButton(
                checked = selected,
                onCheckedChange = checkedToggle,
                modifier = Modifier.size(48.dp),
                enabled = !controller.pending,
                content = { RatingActionIcon(controller, value)() },
            )
        }
        // Sends 0, the same value a repeated star tap sends.
        TextButton(
            onClick = remember(controller) { { controller.rating(0) } },
            enabled = !controller.pending,
        ) { Text(stringResource(R.string.library_clear_rating)) }
    }
}
