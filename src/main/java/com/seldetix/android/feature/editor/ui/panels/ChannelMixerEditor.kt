/*
 * Draws the channel mixer panel: buttons to choose an output channel, one custom slider per input
 * channel setting how much of that input feeds the chosen output, and reset buttons. Every change
 * goes through EditorViewModel. A drag calls beginMixerEdit on touch, changeMixer on each move and
 * finishMixerEdit when the finger lifts, while a button makes all three calls at once. An
 * interrupted drag, a new photo or output, or a slider leaving the screen calls
 * finishMixerEdit(true) instead. The chosen output is kept across recreation as an index into
 * MixerChannel.entries.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.MixerChannel
import com.seldetix.android.core.color.MixerRow
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.EditorSection
import kotlin.math.roundToInt

/** Channel mixer: pick an output channel, then drag how much of each input flows into it. */
@Composable
fun ChannelMixerEditor(vm: EditorViewModel) {
    // An ordinal rather than the enum, so rememberSaveable can store it; 0 selects the first entry
    // of MixerChannel.entries.
    var outputIndex by rememberSaveable { mutableIntStateOf(0) }
    val output = MixerChannel.entries[outputIndex]
    val mixer = vm.params.channelMixer
    // The same flag gates the buttons and decides whether a slider's pointerInput block reads
    // gestures at all.
    val enabled = vm.hasPhoto && !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // Read by ordinal (names[input.ordinal]), so this order must follow MixerChannel.entries.
    val names = listOf(
        stringResource(R.string.color_red),
        stringResource(R.string.color_green),
        stringResource(R.string.color_blue),
    )
    // Switching photo or output channel, or leaving the panel, ends an open mixer edit.
    DisposableEffect(vm.currentUri, output) { MixerEditDisposable(vm) }
    // Wraps a whole-mixer change in the begin/finish pair a drag uses, so a button press goes
    // through the same edit bracket as a complete drag.
    fun apply(next: ChannelMixer) {
        vm.beginMixerEdit()
        vm.changeMixer(next)
        vm.finishMixerEdit()
    }

    EditorSection(
        title = stringResource(R.string.mixer_title),
        summary = stringResource(R.string.mixer_summary),
    ) {
        // When the stored mixer could not be read, only a full reset is offered. The return skips
        // the output buttons and sliders, and any sliders shown before are disposed, which ends an
        // open edit with true.
        if (vm.params.unreadableChannelMixer != null) {
            Text(stringResource(R.string.mixer_unsupported), style = MaterialTheme.typography.bodySmall)
            TextButton(
                onClick = { apply(ChannelMixer.IDENTITY) },
                enabled = enabled,
            ) { Text(stringResource(R.string.mixer_reset_all)) }
            return@EditorSection
        }
        Text(stringResource(R.string.mixer_output), style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            MixerChannel.entries.forEach { channel ->
                TextButton(
                    onClick = { outputIndex = channel.ordinal },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (channel == output) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent,
                    ),
                ) { with(ChannelMixerLabel(names, channel)) { Content() } }
            }
        }
        Text(
            stringResource(R.string.mixer_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each drag step reads vm.params, so it builds on the latest row.
        MixerChannel.entries.forEach { input ->
            MixerSlider(
                label = names[input.ordinal],
                value = mixer[output][input],
                enabled = enabled,
                vm = vm,
                onChange = { v ->
                    val current = vm.params.channelMixer
                    vm.changeMixer(current.with(output, current[output].with(input, v)))
                },
            )
        }
        // Reset output swaps only the chosen row for a default MixerRow. Each reset button is
        // disabled while its part is already neutral.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = { apply(mixer.with(output, MixerRow())) },
                enabled = enabled && !mixer[output].isNeutral,
            ) { Text(stringResource(R.string.mixer_reset_output)) }
            // Replaces every row with the identity mixer.
            TextButton(
                onClick = { apply(ChannelMixer.IDENTITY) },
                enabled = enabled && !mixer.isNeutral,
            ) { Text(stringResource(R.string.mixer_reset_all)) }
        }
    }
}

/** Labelled -100..100 slider whose drag runs [trackMixerSlider]. */
@Composable
private fun MixerSlider(
    label: String,
    value: Float,
    enabled: Boolean,
    vm: EditorViewModel,
    onChange: (Float) -> Unit,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // pointerInput is keyed only on enabled and rtl, so its coroutine survives an output switch.
    // Reading onChange through this State makes a running drag call the newest lambda, which
    // writes to the currently chosen output rather than the one captured when the gesture began.
    val onChangeState = rememberUpdatedState(onChange)
    // Keyed on Unit, so the effect is set up once per slider, and removing the slider ends any
    // open mixer edit with true.
    DisposableEffect(Unit) { MixerSliderDisposable(vm) }
    val accent = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    val trackColor = MaterialTheme.colorScheme.outlineVariant
    // Signed whole numbers: 37.6 shows "+38" and -12.4 shows "-12".
    val valueText = "%+d".format(value.roundToInt())
    Column(Modifier.padding(top = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            Text(valueText, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .semantics {
                    contentDescription = label
                    // Lets accessibility services read the shown value along with the label.
                    stateDescription = valueText
                }
                .pointerInput(enabled, rtl) {
                    // awaitEachGesture runs trackMixerSlider once per gesture. A change to enabled
                    // or rtl restarts this block, cancelling a running drag, and its finally then
                    // ends the edit with true.
                    if (enabled) awaitEachGesture { trackMixerSlider(vm, rtl, onChangeState) }
                },
        ) {
            // Same 8dp thumb pad as updateMixerValue.
            val pad = 8.dp.toPx()
            // Maps -100..100 onto 0..1: -100 gives 0, 0 gives 0.5, +100 gives 1. The clamp keeps a
            // stored value outside the range on the track.
            val fraction = ((value + 100f) / 200f).coerceIn(0f, 1f)
            // In RTL the fraction is mirrored, so +100 sits at the left end, matching
            // updateMixerValue.
            val x = pad + (size.width - pad * 2f) * (if (rtl) 1f - fraction else fraction)
            drawLine(trackColor, Offset(pad, center.y), Offset(size.width - pad, center.y), 3.dp.toPx(), StrokeCap.Round)
            // The accent runs from the track's middle (value 0) to the thumb, so its side and
            // length show the sign and size of the value.
            drawLine(accent, Offset(size.width / 2f, center.y), Offset(x, center.y), 3.dp.toPx(), StrokeCap.Round)
            // The thumb radius equals the pad, so at either end the thumb still fits inside the
            // canvas.
            drawCircle(accent, pad, Offset(x, center.y))
        }
    }
}

/**
 * Content of a channel's text button in the channel mixer editor: shows the
 * channel's name from [names] in the label-large style.
 */
private class ChannelMixerLabel(
    private val names: List<String>,
    private val channel: MixerChannel,
) {
    /**
     * An extension on RowScope, so the TextButton's content lambda calls it through
     * with(ChannelMixerLabel(...)).
     */
    @Composable
    fun RowScope.Content() {
        Text(
            text = names[channel.ordinal],
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Composable-singleton lambdas for editor panel ChannelMixerEditor. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsChannelMixerEditorKt {
  val `lambda-1`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-268689552, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_all))
  }) as @Composable RowScope.() -> Unit
  val `lambda-2`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-463891052, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_output))
  }) as @Composable RowScope.() -> Unit
  val `lambda-3`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1496607733, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_all))
  }) as @Composable RowScope.() -> Unit
}

/**
 * Returned by the panel's DisposableEffect, which is keyed on the current photo and output.
 * dispose runs when either key changes or the panel leaves, closing an open edit with true.
 */
private class MixerEditDisposable(
    private val vm: EditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.finishMixerEdit(true)
    }
}

/**
 * One per MixerSlider. dispose runs when that slider leaves composition, closing an open edit with
 * true.
 */
private class MixerSliderDisposable(
    private val vm: EditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.finishMixerEdit(true)
    }
}

/**
 * Drag body for [MixerSlider]. Claims the pointer on the first down and
 * begins a mixer edit. On release the edit is finished normally; if the
 * gesture is interrupted (pointer lost, extra pointers, consumed elsewhere)
 * or fails, the edit is finished with `true`.
 */
private suspend fun AwaitPointerEventScope.trackMixerSlider(
    vm: EditorViewModel,
    rtl: Boolean,
    onChangeState: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown()
    // The down is consumed before the edit begins, so the gesture belongs to this slider.
    // beginMixerEdit runs only once a press has landed here.
    down.consume()
    vm.beginMixerEdit()
    var finished = false
    try {
        // The touch point sets the value at once, so a tap without movement still moves the slider
        // to that spot.
        updateMixerValue(rtl, onChangeState, down.position.x)
        var event = awaitPointerEvent()
        while (true) {
            // The loop ends without finishing normally if the tracked pointer disappears, a second
            // pointer joins, or another handler has consumed the change.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.size != 1 || change.isConsumed) break
            updateMixerValue(rtl, onChangeState, change.position.x)
            change.consume()
            // The release event's position is applied first, then the edit is finished normally,
            // and the flag stops the finally from finishing it again.
            if (!change.pressed) {
                vm.finishMixerEdit()
                finished = true
                break
            }
            event = awaitPointerEvent()
        }
    } finally {
        // Covers every break above and coroutine cancellation, such as a pointerInput restart, so
        // each begun edit is finished exactly once.
        if (!finished) {
            vm.finishMixerEdit(true)
        }
    }
}

/** Maps the horizontal pointer position to a mixer value in [-100, 100]. */
private fun AwaitPointerEventScope.updateMixerValue(
    rtl: Boolean,
    onChangeState: State<(Float) -> Unit>,
    x: Float,
) {
    // Example at density 1 with a width of 216: pad 8, track 200. An x of 58 gives raw 0.25 and
    // -50; in RTL the fraction is 0.75 and the value is +50.
    val thumbPadPx = 8.dp.toPx()
    val w = size.width.toFloat()
    val track = w - thumbPadPx * 2f
    // coerceAtLeast(1f) keeps a width of 16dp or less from dividing by zero or by a negative
    // track. The clamp pins touches in the pads to -100 or +100.
    val raw = ((x - thumbPadPx) / track.coerceAtLeast(1f)).coerceIn(0f, 1f)
    val fraction = if (rtl) 1f - raw else raw
    val v = fraction * 200f - 100f
    onChangeState.value(v)
}
