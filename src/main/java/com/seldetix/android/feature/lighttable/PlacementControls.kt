/*
 * Holds the placement sheet's slider value and draws the small text rows beside it.
 * PlacementSliderState keeps its value in Compose state and clamps both the starting value and
 * every change into the range before passing it on. rememberSliderState keeps one instance across
 * recompositions. The text helpers format numbers and read string resources.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import java.util.Locale
import kotlin.math.roundToInt

/** Slider value of the placement sheet; every change is clamped and passed to [onChange]. */
internal class PlacementSliderState(
    initial: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val onChange: (Float) -> Unit,
) {
    /**
     * The starting value is clamped too, so an initial value of 5 with a range of 0..4 starts at
     * 4; the private setter leaves onValueChange as the only writer.
     */
    var value by mutableFloatStateOf(initial.coerceIn(valueRange))
        private set

    fun onValueChange(next: Float) {
        value = next.coerceIn(valueRange)
        onChange(value)
    }
}

/**
 * remember has no keys, so only the first initial, range and onChange are ever used while this
 * stays in composition.
 */
@Composable
internal fun rememberSliderState(
    initial: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
): PlacementSliderState = remember { PlacementSliderState(initial, valueRange, onChange) }

@Composable
internal fun LabeledControl(label: String, value: Float) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // Locale.ROOT keeps a dot as the decimal sign on every device locale, so 1.5 shows as
        // 1.50.
        Text(String.format(Locale.ROOT, "%.2f", value), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun MillimetersLabel() = Text(stringResource(R.string.table_width))

/**
 * The maximum is rounded to the nearest whole millimetre, so 297.6 shows as (1–298).
 */
@Composable
internal fun RatioSupportingText(maxWidthMm: Float) =
    Text("${stringResource(R.string.table_width_hint)} (1–${maxWidthMm.roundToInt()})")
