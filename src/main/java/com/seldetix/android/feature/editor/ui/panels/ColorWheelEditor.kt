/*
 * Draws the colour wheels panel: zone buttons, a hue and strength disc, and hue, strength and
 * luminance sliders for the chosen WheelZone, plus reset buttons. The disc and sliders read raw
 * pointer events through colorDiscDrag and sliderDrag. These call beginWheelEdit on touch and
 * changeWheels on each step, then finish the edit on release, or with finishWheelEdit(true) when
 * the gesture breaks off or is cancelled. Each step rebuilds the zone from vm.params at that
 * moment. Buttons wrap one change in the same begin/change/finish calls, and WheelEditDisposer
 * ends an open edit when the photo or zone changes or the panel leaves.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.WheelAdjustment
import com.seldetix.android.core.color.WheelZone
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.EditorSection
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Colour wheels: per tonal zone, a disc for hue and strength, and sliders for each value. */
@Composable
fun ColorWheelEditor(vm: EditorViewModel) {
    // Stored as an ordinal so rememberSaveable can keep it; 0 is the first entry of
    // WheelZone.entries.
    var zoneIndex by rememberSaveable { mutableIntStateOf(0) }
    val zone = WheelZone.entries[zoneIndex]
    val wheels = vm.params.colorWheels
    val wheel = wheels[zone]
    // Gates every button and decides whether the disc and slider pointerInput blocks read
    // gestures.
    val enabled = vm.hasPhoto && !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // Read by ordinal, so this order must follow WheelZone.entries.
    val names = listOf(
        stringResource(R.string.wheels_master),
        stringResource(R.string.wheels_shadows),
        stringResource(R.string.wheels_midtones),
        stringResource(R.string.wheels_highlights),
    )
    // Switching photo or zone, or leaving the panel, ends an open wheel edit.
    DisposableEffect(vm.currentUri, zone) { WheelEditDisposer(vm) }
    // Gives a button press the same begin/finish bracket as a complete drag.
    fun apply(next: ColorWheels) {
        vm.beginWheelEdit()
        vm.changeWheels(next)
        vm.finishWheelEdit()
    }
    // Drag steps read vm.params, so each builds on the latest zone values.
    fun change(edit: (WheelAdjustment) -> WheelAdjustment) {
        // vm.params is read at call time, not the wheels captured at composition, so consecutive
        // drag steps don't overwrite each other with a stale value.
        val current = vm.params.colorWheels
        vm.changeWheels(current.with(zone, edit(current[zone])))
    }
    // The disc reads this when the pointer is near the centre, so a drag there keeps the zone's
    // current hue instead of jumping to an arbitrary angle.
    val lastHue = rememberUpdatedState(wheel.hue)
    // The disc's pointerInput is keyed only on enabled. Holding this lambda in a State means a
    // running drag calls the one from the latest composition, whose change writes to the currently
    // chosen zone.
    val discChange = rememberUpdatedState { hue: Float, strength: Float -> change { it.copy(hue = hue, strength = strength) } }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    EditorSection(
        title = stringResource(R.string.wheels_title),
        summary = stringResource(R.string.wheels_summary),
    ) {
        // When the stored wheels could not be read, only a full reset is shown, and the return
        // skips the rest of the section.
        if (vm.params.unreadableColorWheels != null) {
            Text(stringResource(R.string.wheels_unsupported), style = MaterialTheme.typography.bodySmall)
            TextButton(
                onClick = { apply(ColorWheels.NEUTRAL) },
                enabled = enabled,
            ) { Text(stringResource(R.string.wheels_reset_all)) }
            return@EditorSection
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            WheelZone.entries.forEach { item ->
                TextButton(
                    onClick = { zoneIndex = item.ordinal },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (item == zone) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent,
                    ),
                ) { ColorWheelZoneLabel(names, item) }
            }
        }
        val outline = MaterialTheme.colorScheme.outlineVariant
        Canvas(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(200.dp)
                .semantics { contentDescription = names[zoneIndex] }
                .pointerInput(enabled) {
                    // awaitEachGesture runs colorDiscDrag once per gesture. A change to enabled
                    // restarts the block, and the drag's finally then ends the edit with true.
                    if (enabled) awaitEachGesture { colorDiscDrag(vm, lastHue, discChange) }
                },
        ) {
            // Same disc as colorDiscDrag: 12dp in from the edge, hue counter-clockwise from the
            // right, strength growing with the square of the distance.
            val radius = size.minDimension / 2f - 12.dp.toPx()
            // A sweep gradient runs clockwise on screen from the right, so listing the colours
            // backwards makes counter-clockwise read red, yellow, green, cyan, blue, magenta. This
            // matches the counter-clockwise hue angle.
            val hues = listOf(Color.Red, Color.Magenta, Color.Blue, Color.Cyan, Color.Green, Color.Yellow, Color.Red)
            drawCircle(Brush.sweepGradient(hues, center), radius)
            // Grey at the centre fading to clear at the rim, so colours look weaker toward the
            // middle, where strength is lower.
            drawCircle(Brush.radialGradient(listOf(Color.Gray, Color.Transparent), center, radius), radius)
            drawCircle(outline, radius, style = Stroke(1.dp.toPx()))
            val angle = Math.toRadians(wheel.hue.toDouble())
            // The inverse of the drag's squared distance: strength 25 places the marker at half
            // the radius, and 100 places it on the rim.
            val distance = sqrt(wheel.strength / 100f) * radius
            // Screen y grows downward, so the sine is negated: hue 90 puts the marker straight
            // above the centre.
            val marker = center + Offset(cos(angle).toFloat() * distance, -sin(angle).toFloat() * distance)
            drawCircle(Color.White, 7.dp.toPx(), marker)
            drawCircle(Color.Black, 7.dp.toPx(), marker, style = Stroke(2.dp.toPx()))
        }
        Text(
            stringResource(R.string.wheels_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Ranges differ per slider: hue 0..360, strength 0..100, luminance -100..100. Each lambda
        // copies one field into the current zone through change.
        WheelSlider(stringResource(R.string.wheels_hue), wheel.hue, 0f..360f, enabled, rtl, vm) { v -> change { it.copy(hue = v) } }
        WheelSlider(stringResource(R.string.wheels_strength), wheel.strength, 0f..100f, enabled, rtl, vm) { v -> change { it.copy(strength = v) } }
        WheelSlider(stringResource(R.string.wheels_luminance), wheel.luminance, -100f..100f, enabled, rtl, vm) { v -> change { it.copy(luminance = v) } }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Resets only the chosen zone to a default WheelAdjustment. Each reset button is
            // disabled while its part is already default.
            TextButton(
                onClick = { apply(wheels.with(zone, WheelAdjustment())) },
                enabled = enabled && !wheel.isDefault,
            ) { Text(stringResource(R.string.wheels_reset_zone)) }
            // Replaces every zone with the neutral wheels.
            TextButton(
                onClick = { apply(ColorWheels.NEUTRAL) },
                enabled = enabled && !wheels.isDefault,
            ) { Text(stringResource(R.string.wheels_reset_all)) }
        }
    }
}

/** A labelled slider that only draws; [sliderDrag] reads the pointer over its whole width. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WheelSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    rtl: Boolean,
    vm: EditorViewModel,
    onChange: (Float) -> Unit,
) {
    // The Box's pointerInput is keyed on enabled and rtl only, so this State hands a running drag
    // the newest onChange.
    val onChangeState = rememberUpdatedState(onChange)
    val accent = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    val track = MaterialTheme.colorScheme.outlineVariant
    Column(Modifier.padding(top = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            Text("%+d".format(value.roundToInt()), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        // The Box catches the pointer over the slider's full width; sliderDrag turns the x
        // position into the value.
        Box(
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = label }
                .pointerInput(enabled, rtl) {
                    if (enabled) awaitEachGesture { sliderDrag(vm, range, rtl, onChangeState) }
                },
        ) {
            // The Slider is kept disabled with an empty onValueChange, so it only draws. Its
            // disabled colours are set to the accent and track colours so it still looks active.
            Slider(
                value = value,
                onValueChange = {},
                enabled = false,
                valueRange = range,
                colors = SliderDefaults.colors(disabledActiveTrackColor = accent, disabledInactiveTrackColor = track),
                thumb = { WheelSliderThumb(it, enabled, accent, track) },
            )
        }
    }
}

/**
 * Text of a zone button: the name at the zone's ordinal in names, in the label-large style.
 */
@Composable
fun RowScope.ColorWheelZoneLabel(names: List<String>, item: WheelZone) = Text(names[item.ordinal], style = MaterialTheme.typography.labelLarge)

/** Composable-singleton lambdas for editor panel ColorWheelEditor. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsColorWheelEditorKt {
  val `lambda-1`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-800051280, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.wheels_reset_all))
  }) as @Composable RowScope.() -> Unit
  val `lambda-2`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1510365140, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.wheels_reset_zone))
  }) as @Composable RowScope.() -> Unit
}

/**
 * Runs one disc gesture. A press more than 8dp outside the disc returns at once without consuming
 * or beginning an edit. Otherwise it begins a wheel edit and sends hue and strength on each move.
 * It finishes normally on release, and with true when the pointer is lost, a second pointer joins,
 * another handler consumes the change, or the coroutine is cancelled.
 */
suspend fun AwaitPointerEventScope.colorDiscDrag(
    vm: EditorViewModel,
    lastHue: State<Float>,
    onChange: State<(Float, Float) -> Unit>
) {
    val down = awaitFirstDown()
    val center = Offset(size.width / 2f, size.height / 2f)
    // The same radius as the drawn disc: half the smaller side minus 12dp.
    val radius = minOf(size.width, size.height) / 2f - 12.dp.toPx()
    // The 8dp slack lets a press just outside the rim still start a drag, and the distance clamp
    // in update then pins it to full strength.
    if ((down.position - center).getDistance() > radius + 8.dp.toPx()) return@colorDiscDrag
    down.consume(); vm.beginWheelEdit(); var finished = false
    try {
        // The distance is a fraction of the radius. The hue is the counter-clockwise angle from
        // the right with y flipped: straight above gives 90 and straight left gives 180. The +360
        // and % 360 fold atan2's -180..180 into 0..360. Strength is the fraction squared times
        // 100, so half the radius gives 25.
        fun update(position: Offset) {
            val delta = position - center
            val distance = (delta.getDistance() / radius).coerceIn(0f, 1f)
            // Close to the centre the previous hue is kept and the saturation drops to zero.
            val hue = if (distance < 0.015f) lastHue.value else ((atan2(-delta.y, delta.x) * 180f / PI.toFloat() + 360f) % 360f)
            // Below 0.015 of the radius the previous hue is kept and strength becomes 0, so a
            // touch at the exact centre cannot produce an unstable angle.
            onChange.value(hue, if (distance < 0.015f) 0f else (distance * distance) * 100f)
        }
        // The press point applies at once, so a tap sets hue and strength without any movement.
        update(down.position)
        while (true) {
            val event = awaitPointerEvent()
            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
            // Any extra pointer or an outside consumption breaks off the drag, and the finally
            // then ends the edit with true.
            if (event.changes.size != 1 || tracked.isConsumed) break
            // The release position is applied before the edit finishes normally, and the flag
            // keeps the finally from ending it a second time.
            update(tracked.position); tracked.consume(); if (!tracked.pressed) { finished = true; vm.finishWheelEdit(); break }
        }
    } finally { if (!finished) vm.finishWheelEdit(true) }
}

/**
 * Drag body for WheelSlider. It begins a wheel edit on press and maps each x position linearly
 * into range. The finally finishes the edit normally after a release and with true on every other
 * exit, including cancellation.
 */
suspend fun AwaitPointerEventScope.sliderDrag(vm: EditorViewModel, range: ClosedFloatingPointRange<Float>, rtl: Boolean, onChange: State<(Float) -> Unit>) {
    val down = awaitFirstDown(); down.consume(); vm.beginWheelEdit()
    var finished = false
    try {
        // Example at density 1 with a width of 216: inset 8 and track 200. An x of 158 gives
        // fraction 0.75, which is +50 in -100..100 or 270 in 0..360. coerceAtLeast(1f) guards
        // widths of 16dp or less.
        fun update(x: Float) {
            val inset = 8.dp.toPx()
            val fraction = ((x - inset) / (size.width - inset * 2f).coerceAtLeast(1f)).coerceIn(0f, 1f)
            // In RTL the fraction is mirrored, so the value under the finger matches the Slider,
            // which lays itself out right to left.
            onChange.value(range.start + (if (rtl) 1f - fraction else fraction) * (range.endInclusive - range.start))
        }
        // The press point sets the value at once, so a tap moves the slider there.
        update(down.position.x)
        while (true) {
            val event = awaitPointerEvent()
            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
            if (event.changes.size != 1 || tracked.isConsumed) break
            // Unlike colorDiscDrag, the normal finish happens in the finally; the flag only picks
            // which finish call runs there.
            update(tracked.position.x); tracked.consume(); if (!tracked.pressed) { finished = true; break }
        }
    } finally { if (!finished) vm.finishWheelEdit(true) else vm.finishWheelEdit() }
}

/**
 * Returned by the panel's DisposableEffect, keyed on photo and zone; dispose closes any open wheel
 * edit with true.
 */
class WheelEditDisposer(private val vm: EditorViewModel) : DisposableEffectResult { override fun dispose() = vm.finishWheelEdit(true) }

/**
 * Slider thumb: a 16dp circle in the accent colour when enabled, otherwise in the track colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WheelSliderThumb(state: SliderState, enabled: Boolean, accent: Color, track: Color) = Box(Modifier.size(16.dp).background(if (enabled) accent else track, CircleShape))
