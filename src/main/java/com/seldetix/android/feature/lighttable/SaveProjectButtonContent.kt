/*
 * Lays out the inside of the create or save button: an add icon, an 8 dp gap, then a label. The
 * label is picked from the controller's current project each time this content composes.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldetix.android.R

private class SaveProjectButtonContent(
    private val controller: LightTableProjectsController,
) {
    /**
     * A RowScope receiver lets this serve as the content of a Material button, which lays its
     * children out in a row.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The description is null because the text beside it already names the action.
        Icon(Icons.Rounded.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // Without an open project the button creates one, otherwise it saves a copy.
        Text(
            stringResource(
                if (controller.current == null) R.string.table_create else R.string.table_save_as,
            ),
        )
    }
}
