/*
 * Draws one row of circular swatches, one per Entry, each taking an equal share of the width. Each
 * Entry carries its own selected flag and click handler, so the caller decides which swatch is
 * selected and updates the list from onClick. Disabling dims every colour and blocks selection.
 * Expanding adds a one-line label under each swatch.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One row of colour swatches to pick an HSL band; expanded rows also show each label. */
@Composable
fun SwatchSelector(entries: List<SwatchSelector.Entry>, modifier: Modifier, expanded: Boolean, enabled: Boolean) {
    // Every column has weight 1f and so takes up all the width. The width is split evenly among
    // the entries, whatever their count.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Each column is at least 48 dp tall to keep a usable touch target. Role.RadioButton
        // presents the swatches as a radio group to accessibility services. The label is always
        // the content description, so collapsed rows are still announced.
        entries.forEach { entry ->
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .selectable(entry.selected, enabled, Role.RadioButton, entry.onClick)
                    .semantics { contentDescription = entry.label },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A selected swatch grows from 24 to 28 dp and gets a 2 dp onSurface ring.
                // Unselected swatches draw the same ring in transparent. Disabled swatches use 38%
                // alpha of their colour.
                Box(
                    Modifier
                        .size(if (entry.selected) 28.dp else 24.dp)
                        .background(if (enabled) entry.color else entry.color.copy(alpha = 0.38f), CircleShape)
                        .border(2.dp, if (entry.selected) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape),
                )
                // The label appears only when expanded, and maxLines = 1 stops a long label from
                // adding height to the row.
                if (expanded) Text(entry.label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

object SwatchSelector {
    data class Entry(val label: String, val color: Color, val selected: Boolean, val onClick: () -> Unit)
}
