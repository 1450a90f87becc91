/*
 * Lays out a full-width toggle row whose switch mirrors state.millimeters, a hint line, and, in
 * millimeter mode, a width field with an apply button. Taps anywhere on the row go through
 * state::changeUnits. The field keeps its own text, seeded from the stored width for the key. The
 * button hands the parsed number to state.width only when it lies inside a range derived from that
 * size.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.seldetix.android.R
import com.seldetix.android.ui.theme.TheiaShapes

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 単位 (mm) の切替と、mm指定時の幅の入力・適用。
 * 入力値は 1 から、長辺が10000mmを超えない幅までの時だけ適用できる。
 */
@Composable
internal fun LazyItemScope.TablePlacementUnitsItem(
    state: FilmCanvasState,
    enabled: Boolean,
    key: String
) {
                val millimeters = state.millimeters
// The 48 dp minimum height keeps a usual touch target, and toggleable makes the whole row the
// click target and announces it as a switch.
Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = millimeters,
                            enabled = enabled,
                            role = Role.Switch,
                            onValueChange = remember(state) { state::changeUnits }
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.table_units),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f)
                    )
                    // With onCheckedChange null the switch only shows the value, so a tap is
                    // handled once, by the row.
                    Switch(
                        checked = state.millimeters,
                        onCheckedChange = null,
                        enabled = enabled
                    )
                }
                // The hint is shown in both unit modes.
                Text(
                    text = stringResource(R.string.table_units_hint),
                    style = MaterialTheme.typography.bodySmall
                )
                if (state.millimeters) {
                    // Nothing below is drawn while the key has no recorded size.
                    val size = state.photoSizes[key]
                    if (size != null) {
                        // Caps the width so the long side stays within 10000: width 3000 and
                        // height 6000 give 3000*10000/6000 = 5000. A wider-than-tall size gives
                        // more than 10000 and is cut to 10000. The floor of 1 keeps the 1..max
                        // range non-empty.
                        val maxWidthMm =
                            min(a = 10000f, b = (size.width * 10000f) / size.height).coerceAtLeast(minimumValue = 1f)
                        // Text resets to the rounded stored width when the key or stored width
                        // changes, so 123.6 shows as 124. Otherwise the typed text survives
                        // recompositions.
                        var mmInput by remember(key, size.width) {
                            mutableStateOf(size.width.roundToInt().toString())
                        }
                        // Unparseable text, such as an empty field, gives null and keeps the apply
                        // button disabled.
                        val value = mmInput.toFloatOrNull()
                        val shapes = TheiaShapes
                        val controlShape = shapes.control
                        val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        // Keystrokes are stored exactly as typed, and nothing is clamped before
                        // apply.
                        val onValueChanged = { text: String -> mmInput = text }
                        OutlinedTextField(
                            value = mmInput,
                            onValueChange = onValueChanged,
                            enabled = enabled,
                            label = { MillimetersLabel() },
                            supportingText = { RatioSupportingText(maxWidthMm = maxWidthMm) },
                            keyboardOptions = keyboardOptions,
                            singleLine = true,
                            shape = controlShape
                        )
                        // Keyed on the parsed value, so each edit that changes the number builds a
                        // new callback holding that number.
                        val onClick = remember(
                            value,
                            state,
                            key
                        ) {
                            {
                                if (value != null) {
                                    state.width(key, value)
                                }
                            }
                        }
                        // Accepts finite values from 1 to maxWidthMm inclusive. With a cap of
                        // 5000, typing 5000 enables the button and 5000.5 does not. toFloatOrNull
                        // can return NaN or Infinity, so isFinite is part of the check.
                        TextButton(
                            enabled = enabled && value != null && value.isFinite() && value in 1f..maxWidthMm,
                            onClick = onClick
                        ) {
                            Text(stringResource(R.string.table_apply))
                        }
                    }
                }
}
