/*
 * Lays out a labelled on/off row whose single toggleable modifier handles taps and accessibility
 * as one control with the Switch role. checked comes from the caller, who must feed the new value
 * back for the switch to move.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaTokens

/**
 * The whole row toggles, so the label is a tap target too; the Switch only shows the state.
 */
@Composable
fun ToggleRow(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onToggle: (Boolean) -> Unit = {},
    // Callers pass the callback as onToggle, onChecked or a trailing lambda; all land here.
    onChecked: (Boolean) -> Unit = onToggle,
) {
    // toggleable passes the negation of checked to onChecked. When enabled is false the row
    // ignores taps and the label is muted.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChecked),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (enabled) TheiaTokens.paper else TheiaTokens.paperMuted,
        )
        // A null onCheckedChange makes the Switch non-interactive, so a tap on it falls through to
        // the row's toggleable and only one toggle exists.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedTrackColor = TheiaTokens.amber,
                uncheckedTrackColor = TheiaTokens.surfaceHigh,
                uncheckedBorderColor = TheiaTokens.line,
            ),
        )
    }
}
