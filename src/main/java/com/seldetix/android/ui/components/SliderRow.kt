package com.seldetix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaTokens

/**
 * The shown value is value × scale through a String.format pattern, so -1..1 with scale 40 and
 * "%+.0f CC" reads "-40 CC" to "+40 CC"; the callback still gets the unscaled value in range.
 */
internal fun sliderValueText(format: String, value: Float, scale: Float = 1f): String =
    format.format(value * scale)

@Composable
fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: String,
    scale: Float = 1f,
    enabled: Boolean = true,
    compact: Boolean = false,
    onChange: (Float) -> Unit = {},
    // Callers pass the callback as onChange, onValueChange or a trailing lambda; all land here.
    onValueChange: (Float) -> Unit = onChange,
) {
    val textStyle = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium
    Column(Modifier.fillMaxWidth().padding(vertical = if (compact) 0.dp else 4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = textStyle, color = if (enabled) TheiaTokens.paper else TheiaTokens.paperMuted)
            Text(
                sliderValueText(format, value, scale),
                style = textStyle,
                color = if (enabled) TheiaTokens.amber else TheiaTokens.paperMuted,
            )
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            // The label names the slider for accessibility services, which read it with the value.
            modifier = Modifier.fillMaxWidth().then(if (compact) Modifier.height(28.dp) else Modifier)
                .semantics { contentDescription = label },
            enabled = enabled,
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = TheiaTokens.amber,
                activeTrackColor = TheiaTokens.amber,
                inactiveTrackColor = TheiaTokens.line,
            ),
        )
    }
}
