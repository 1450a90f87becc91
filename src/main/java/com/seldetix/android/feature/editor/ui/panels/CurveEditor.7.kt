package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Labelled slider row for a curve value, showing the value on a 0-255 scale,
 * with a track drawn in two colours and a circular thumb.
 */
@Composable
private fun CurveValueSlider(
    label: String,
    value: Float,
    enabled: Boolean,
    onInteractionStarted: () -> Unit,
    onInteractionFinished: () -> Unit,
    onInteractionCancelled: () -> Unit,
    onValueChange: (Float) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // rememberUpdatedState lets the long-running collector below call the newest cancel callback
    // without restarting the effect when the caller passes a new lambda.
    val latestCancelled by rememberUpdatedState(onInteractionCancelled)
    // Keyed on the remembered source, so one collector runs for the slider's whole time in
    // composition. Cancelled drags and presses are reported here, apart from
    // onValueChangeFinished.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Cancel || interaction is PressInteraction.Cancel) {
                latestCancelled()
            }
        }
    }
    Column {
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            // Rounds to the nearest step: 0.5 shows 128, 1.0 shows 255.
            Text(
                "${(value * 255f + 0.5f).toInt()}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        val activeTrack = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = .38f)
        val inactiveTrack = MaterialTheme.colorScheme.outlineVariant
        // onInteractionStarted runs on every value change, not just the first, so it must tolerate
        // repeated calls within one drag.
        Slider(
            value = value,
            onValueChange = { onInteractionStarted(); onValueChange(it) },
            onValueChangeFinished = onInteractionFinished,
            enabled = enabled,
            interactionSource = interactionSource,
            thumb = { Box(Modifier.size(16.dp).background(activeTrack, CircleShape)) },
            track = {
                Canvas(Modifier.fillMaxWidth().heightIn(min = 4.dp)) {
                    val y = center.y
                    val stroke = 3.dp.toPx()
                    // The inactive line is drawn first so the active line paints over it.
                    drawLine(inactiveTrack, Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
                    drawLine(
                        activeTrack,
                        Offset(0f, y),
                        Offset(size.width * it.value.coerceIn(0f, 1f), y),
                        stroke,
                        StrokeCap.Round,
                    )
                }
            },
            valueRange = 0f..1f,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { contentDescription = label },
        )
    }
}
