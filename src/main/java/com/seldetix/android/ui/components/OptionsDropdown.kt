/*
 * Renders a single-choice picker over string options. An outlined button shows the label of the
 * current choice, and a dropdown anchored to it lists every option. The caller owns the selection;
 * this composable only tracks whether the menu is open.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaShapes
import com.seldetix.android.ui.theme.TheiaTokens

/**
 * A labelled field showing optionLabel(selected); tapping it opens a menu of every option, and
 * choosing one closes the menu and reports the raw option, not its label.
 */
@Composable
fun OptionsDropdown(
    label: String,
    options: List<String>,
    selected: String,
    modifier: Modifier = Modifier,
    optionLabel: (String) -> String = { it },
    onSelected: (String) -> Unit,
) {
    // menuOpen is plain remembered state, not saveable, so the menu is closed again after
    // recreation.
    var menuOpen by remember { mutableStateOf(false) }
    Column(modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = TheiaTokens.paperMuted)
        // The Box anchors the DropdownMenu to the button, so the menu opens at the field rather
        // than elsewhere in the column.
        Box {
            OutlinedButton(
                onClick = { menuOpen = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = TheiaShapes.control,
            ) {
                // The button shows optionLabel of whatever selected value the caller passes, even
                // one missing from options. With the default optionLabel the raw string shows.
                // weight(1f) pushes the arrow to the end.
                Text(optionLabel(selected), color = TheiaTokens.paper, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = TheiaTokens.paperMuted)
            }
            // Dismissing the menu by tapping outside only closes it and reports nothing.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Rows follow the order of options. Duplicates give duplicate rows, and an empty
                // list gives an empty menu. menuOpen is cleared before onSelected runs, so the
                // menu closes whatever the callback does.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(optionLabel(option)) },
                        onClick = {
                            menuOpen = false
                            onSelected(option)
                        },
                    )
                }
            }
        }
    }
}
