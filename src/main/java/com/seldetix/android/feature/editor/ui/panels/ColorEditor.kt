/*
 * Renders the colour panel, which edits the vibrance and the per-band hue, saturation and
 * luminance stored in vm.params.colorAdjustments. Every slider writes through vm.changeColors. A
 * slider drag is bracketed by vm.beginColorEdit and vm.finishColorEdit, driven by press and drag
 * interactions and by onValueChangeFinished. Buttons and reset actions go through the local apply,
 * which wraps a single change in its own begin/finish pair. When the params report unreadable
 * colour adjustments, the sliders are hidden and only a full reset is offered. The selected band
 * index lives in saveable composable state and picks which HslBand the three band sliders edit.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.HslBand
import com.seldetix.android.core.color.HslColor
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.EditorSection
import kotlin.math.roundToInt

/** Panel for vibrance and per-band HSL adjustments. */
@Composable
fun ColorEditor(vm: EditorViewModel) {
    // Selected HSL band; survives configuration changes.
    var channelIndex by rememberSaveable { mutableIntStateOf(0) }
    // channelIndex is a position in HslColor.entries. The same position also indexes colorLabels
    // and swatches, so all three lists must keep the same order.
    val selected = HslColor.entries[channelIndex]
    val adjustments = vm.params.colorAdjustments
    val band = adjustments[selected]
    // Editing is allowed only while a photo is loaded and the editor is neither busy nor
    // exporting, whether for a single photo or a batch.
    val enabled = vm.hasPhoto && !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // Labels follow HslColor order. swatchEntries looks them up by enum position, so this list
    // needs at least as many items as HslColor.entries, or the lookup throws.
    val colorLabels = listOf(
        stringResource(R.string.color_red),
        stringResource(R.string.color_orange),
        stringResource(R.string.color_yellow),
        stringResource(R.string.color_green),
        stringResource(R.string.color_aqua),
        stringResource(R.string.color_blue),
        stringResource(R.string.color_purple),
        stringResource(R.string.color_magenta),
    )

    // Applies a discrete change as one complete edit.
    fun apply(adjustments: ColorAdjustments) {
        // Begin, change and finish run in this order so that a reset or button tap counts as one
        // self-contained edit, separate from any slider gesture.
        vm.beginColorEdit()
        vm.changeColors(adjustments)
        vm.finishColorEdit()
    }

    // The effect is keyed on the photo URI and the selected band. When either changes, or the
    // panel leaves composition, the old effect is disposed and any edit a slider left open is
    // finished.
    DisposableEffect(vm.currentUri, selected) {
        onDispose { vm.finishColorEdit() }
    }

    EditorSection(
        title = stringResource(R.string.color_title),
        summary = stringResource(R.string.color_summary),
    ) {
        // In this branch the stored adjustments can't be shown as sliders. Reset replaces them
        // with ColorAdjustments.NEUTRAL, and return@EditorSection ends the section content early
        // so nothing below is composed.
        if (vm.params.unreadableColorAdjustments != null) {
            Text(
                text = stringResource(R.string.color_unsupported),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                enabled = enabled,
                onClick = { apply(ColorAdjustments.NEUTRAL) },
            ) { Text(stringResource(R.string.edit_reset_group)) }
            return@EditorSection
        }
        // onChange reads vm.params.colorAdjustments at call time rather than the adjustments
        // captured during composition. Successive drag updates therefore build on the latest
        // stored value instead of a possibly stale snapshot.
        ColorValueSlider(
            label = stringResource(R.string.color_vibrance),
            value = adjustments.vibrance,
            enabled = enabled,
            vm = vm,
            onChange = { vm.changeColors(vm.params.colorAdjustments.withVibrance(it)) },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.color_vibrance_hint),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The reset icon is active only when vibrance is non-zero. It sets vibrance back to 0
            // through apply, as one edit.
            IconButton(
                enabled = enabled && adjustments.vibrance != 0f,
                onClick = { apply(adjustments.withVibrance(0f)) },
            ) {
                Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
            }
        }

        Text(
            text = stringResource(R.string.color_hsl),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        )
        // maxWidth comes from BoxWithConstraints. For example, a 360dp width passes expanded =
        // true to SwatchSelector, while 300dp passes false.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The enum values themselves are unused; only the index matters here. Tapping a swatch
            // sets channelIndex, which changes selected and so restarts the DisposableEffect
            // above.
            val swatchEntries = HslColor.entries.mapIndexed { swatchIndex, _ ->
                SwatchSelector.Entry(
                    label = colorLabels[swatchIndex],
                    color = swatches[swatchIndex],
                    selected = swatchIndex == channelIndex,
                    onClick = { channelIndex = swatchIndex },
                )
            }
            SwatchSelector(
                entries = swatchEntries,
                modifier = Modifier,
                expanded = maxWidth >= 320.dp,
                enabled = enabled,
            )
        }

        val colorLabel = colorLabels[channelIndex]
        // Only the hue field of the current band is replaced, via copy. with(selected, …) then
        // swaps that band into the full adjustments, leaving the other bands and vibrance
        // untouched.
        ColorValueSlider(
            label = stringResource(R.string.color_hue, colorLabel),
            value = band.hue,
            enabled = enabled,
            vm = vm,
            onChange = {
                vm.changeColors(
                    vm.params.colorAdjustments.with(
                        selected,
                        vm.params.colorAdjustments[selected].copy(hue = it),
                    ),
                )
            },
        )
        // Same pattern as the hue slider: only saturation of the selected band is replaced.
        ColorValueSlider(
            label = stringResource(R.string.color_saturation, colorLabel),
            value = band.saturation,
            enabled = enabled,
            vm = vm,
            onChange = {
                vm.changeColors(
                    vm.params.colorAdjustments.with(
                        selected,
                        vm.params.colorAdjustments[selected].copy(saturation = it),
                    ),
                )
            },
        )
        // Same pattern again, for the luminance of the selected band.
        ColorValueSlider(
            label = stringResource(R.string.color_luminance, colorLabel),
            value = band.luminance,
            enabled = enabled,
            vm = vm,
            onChange = {
                vm.changeColors(
                    vm.params.colorAdjustments.with(
                        selected,
                        vm.params.colorAdjustments[selected].copy(luminance = it),
                    ),
                )
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Replaces only the selected band with a default-constructed HslBand. The button is
            // active only while that band is not neutral.
            TextButton(
                enabled = enabled && !band.isNeutral,
                onClick = {
                    apply(adjustments.with(selected, HslBand()))
                },
            ) { Text(stringResource(R.string.color_reset_band)) }
            // Active only while some part of the adjustments is not neutral. The reset replaces
            // everything with ColorAdjustments.NEUTRAL in one edit.
            TextButton(
                enabled = enabled && !adjustments.isNeutral,
                onClick = { apply(ColorAdjustments.NEUTRAL) },
            ) { Text(stringResource(R.string.color_reset_all)) }
        }
    }
}

/** Labelled slider over -100..100 that reports its value as a signed integer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColorValueSlider(
    label: String,
    value: Float,
    enabled: Boolean,
    vm: EditorViewModel,
    onChange: (Float) -> Unit,
) {
    // The remembered source is passed to the Slider, so its press and drag events can be observed
    // below.
    val interaction = remember { MutableInteractionSource() }
    // A press or drag start begins an edit, and every end or cancel finishes it. Together with
    // onValueChange and onValueChangeFinished, beginColorEdit and finishColorEdit can each be
    // called several times during one gesture.
    LaunchedEffect(interaction) {
        interaction.interactions.collect { event ->
            when (event) {
                is PressInteraction.Press, is DragInteraction.Start -> vm.beginColorEdit()
                is PressInteraction.Release, is PressInteraction.Cancel,
                is DragInteraction.Stop, is DragInteraction.Cancel -> vm.finishColorEdit()
            }
        }
    }
    // If the slider leaves composition mid-gesture, no release event arrives, so the open edit is
    // finished here instead.
    DisposableEffect(Unit) {
        onDispose { vm.finishColorEdit() }
    }
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            // Shows the signed, rounded value. For example, 12.6 displays as "+13", -37.4 as
            // "-37", and both 0 and -0.4 as "+0".
            Text(
                "%+d".format(value.roundToInt()),
                modifier = Modifier.padding(start = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The accent colours both the thumb and the filled part of the track. When disabled it
        // becomes onSurface at 38% alpha.
        val accent = if (enabled) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        }
        val trackColor = MaterialTheme.colorScheme.outlineVariant
        // onValueChange calls beginColorEdit before onChange, so a value change that arrives
        // without a preceding press or drag event still happens inside an edit.
        Slider(
            value = value,
            onValueChange = {
                vm.beginColorEdit()
                onChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics {
                    // Accessibility services get the label as the description and the same signed
                    // value text as the state.
                    contentDescription = label
                    stateDescription = "%+d".format(value.roundToInt())
                },
            enabled = enabled,
            onValueChangeFinished = { vm.finishColorEdit() },
            interactionSource = interaction,
            thumb = {
                Box(
                    Modifier
                        .size(16.dp)
                        .background(accent, CircleShape),
                )
            },
            track = { state ->
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 4.dp),
                ) {
                    // Fraction of the -100..100 range covered by the current value.
                    val fraction = ((state.value + 100f) / 200f).coerceIn(0f, 1f)
                    // Draws the full-width background track first, so the accent segment drawn
                    // next paints over it.
                    drawLine(
                        trackColor,
                        Offset(0f, center.y),
                        Offset(size.width, center.y),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    // The filled segment always starts at the left edge. For example, a value of
                    // -50 gives fraction 0.25 and fills a quarter of the width, 0 fills half, and
                    // 100 fills all of it.
                    drawLine(
                        accent,
                        Offset(0f, center.y),
                        Offset(size.width * fraction, center.y),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            },
            valueRange = -100f..100f,
        )
    }
}

/** Fixed sRGB swatch colours, one per HSL family in [HslColor] order, independent of the theme. */
private val swatches = listOf(
    Color(0xFFED8881), Color(0xFFEEAC6E), Color(0xFFE4CE73), Color(0xFF90C99B),
    Color(0xFF85C9C9), Color(0xFF8EAEED), Color(0xFFB49BE4), Color(0xFFE494C4),
)
