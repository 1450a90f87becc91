package com.seldetix.android.feature.editor.ui.panels

import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CurveControls(
  model: EditorViewModel,
  height: Dp,
  modifier: Modifier = Modifier,
) {
  val channels = listOf(
    stringResource(R.string.curve_rgb),
    stringResource(R.string.curve_luma),
    stringResource(R.string.curve_red),
    stringResource(R.string.curve_green),
    stringResource(R.string.curve_blue),
  )
  var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
  // Keyed on the photo and the channel, so the selection restarts at point 0 whenever either
  // changes.
  var selectedPoint by rememberSaveable(model.currentUri, selectedIndex) { mutableIntStateOf(0) }
  var preciseMode by rememberSaveable { mutableStateOf(false) }
  var showResetMenu by remember { mutableStateOf(false) }
  // Stays zero until the first layout. Until then, touch positions are converted against a
  // zero-sized plot.
  var plotSize by remember { mutableStateOf(IntSize.Zero) }
  // Stays null when the press inserted a new point. dragPoint holds the index being moved in
  // either case.
  var grabbedPoint by remember { mutableStateOf<Int?>(null) }
  var dragPoint by remember { mutableIntStateOf(0) }
  var pressOrigin by remember { mutableStateOf(Offset.Zero) }
  var insertedPoint by remember { mutableStateOf<Int?>(null) }
  // Set once the press has moved past the touch slop.
  var pointerHasDragged by remember { mutableStateOf(false) }
  var pointerDown by remember { mutableStateOf(false) }
  // Last position handled by ACTION_MOVE.
  var lastMotionPosition by remember { mutableStateOf(Offset.Zero) }
  // One request handle for the plot's pointer filter.
  val disallowParentTouch = remember { RequestDisallowInterceptTouchEvent() }
  // selectedIndex indexes both this enum and the channels list, so the string order above must
  // match the CurveChannel entry order.
  val curveChannel = CurveChannel.entries[selectedIndex]
  val curves = model.params.toneCurves
  val curve = curves[curveChannel]
  val interactionEnabled = model.hasPhoto &&
    !model.busy &&
    !model.isExporting &&
    !model.isBatchExporting
  // Clamped because selectedPoint can outlive the point it named, for example after a removal or a
  // curve change from elsewhere. coerceIn throws on an empty range, so every curve must keep at
  // least one point.
  val activePoint = selectedPoint.coerceIn(curve.points.indices)
  val selectedCoordinate = curve.points[activePoint]
  val semanticsSummary = stringResource(R.string.curve_plot, channels[selectedIndex])

  // Curves that could not be read are not plotted; they can only be reset.
  if (model.params.unreadableToneCurves != null) {
    Column {
      Text(
        stringResource(R.string.curve_unsupported),
        style = MaterialTheme.typography.bodyMedium,
      )
      Text(
        stringResource(R.string.curve_unsupported_hint),
        style = MaterialTheme.typography.bodySmall,
      )
      // The reset is wrapped in begin and finish so it is recorded as one edit, like a gesture.
      TextButton(
        onClick = {
          model.beginCurveEdit()
          model.changeCurves(ToneCurves.IDENTITY)
          model.finishCurveEdit()
        },
        enabled = interactionEnabled,
      ) { Text(stringResource(R.string.reset)) }
    }
    // Returning here also removes the DisposableEffect below from composition, so when a readable
    // curve becomes unreadable, its onDispose still closes the open edit.
    return
  }

  val addMidpointText = stringResource(R.string.curve_add_midpoint)
  val previousPointText = stringResource(R.string.curve_previous_point)
  val nextPointText = stringResource(R.string.curve_next_point)
  // Keyed on photo and channel, so switching either one, or leaving composition, releases the
  // parent's touch interception and closes any edit still open from a gesture cut short.
  DisposableEffect(model.currentUri, curveChannel) {
    onDispose {
      disallowParentTouch(false)
      model.finishCurveEdit()
    }
  }
  val curveStroke = when (curveChannel) {
    CurveChannel.RED -> Color(0xFFED9691)
    CurveChannel.GREEN -> Color(0xFF9DCB9E)
    CurveChannel.BLUE -> Color(0xFF98B6ED)
    else -> MaterialTheme.colorScheme.primary
  }
  val gridColor = MaterialTheme.colorScheme.outlineVariant
  val referenceColor = MaterialTheme.colorScheme.onSurfaceVariant
  val plotColor = MaterialTheme.colorScheme.surfaceContainerLow
  val density = LocalDensity.current.density
  val touchSlop = LocalViewConfiguration.current.touchSlop

  Column(modifier.fillMaxWidth()) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // An edit is closed only when the channel actually changes. Tapping the channel that is
      // already selected does nothing.
      channels.forEachIndexed { channelNumber, channelText ->
        TextButton(
          onClick = {
            val changedChannel = selectedIndex != channelNumber
            selectedIndex = channelNumber
            if (changedChannel) model.finishCurveEdit()
          },
          modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .semantics {
              selected = selectedIndex == channelNumber
            },
          enabled = interactionEnabled,
          shape = TheiaShapes.control,
          colors = ButtonDefaults.textButtonColors(
            containerColor = if (selectedIndex == channelNumber) {
              MaterialTheme.colorScheme.surfaceContainerHigh
            } else {
              Color.Transparent
            },
            contentColor = if (selectedIndex == channelNumber) {
              curveStroke
            } else {
              referenceColor
            },
          ),
          contentPadding = PaddingValues(horizontal = 4.dp),
        ) {
          Text(
            channelText,
            maxLines = 1,
          )
        }
      }
    }

    // Precise mode swaps the plot for sliders. The pointer filter is only present while the plot
    // is shown.
    if (!preciseMode) Canvas(
      Modifier
        .fillMaxWidth()
        .height(height)
        .clip(TheiaShapes.panel)
        .background(plotColor)
        .semantics {
          stateDescription = semanticsSummary
          if (interactionEnabled) {
            contentDescription = addMidpointText
            onClick(label = addMidpointText) {
              // The selection follows the index that insertCurveMidpoint returns, so the announced
              // point is the new one.
              selectedPoint = insertCurveMidpoint(
                model = model,
                curves = curves,
                channel = curveChannel,
                curve = curve,
                selectedIndex = activePoint,
              )
              true
            }
            customActions = listOf(
              CustomAccessibilityAction(previousPointText) {
                // Both actions clamp to the ends of the curve instead of wrapping around.
                selectedPoint = (activePoint - 1).coerceAtLeast(0)
                true
              },
              CustomAccessibilityAction(nextPointText) {
                selectedPoint = (activePoint + 1).coerceAtMost(curve.points.lastIndex)
                true
              },
            )
          }
        }
        .onSizeChanged { plotSize = it }
        .pointerInteropFilter(disallowParentTouch) { event ->
          // Read at event time: the handler is kept while the curve changes.
          val touchedCurve = model.params.toneCurves[curveChannel]
          val currentValue = curveToPlotValue(
            point = event.x to event.y,
            width = plotSize.width.toFloat(),
            height = plotSize.height.toFloat(),
          )
          when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
              // Returning false on ACTION_DOWN means no more events of this gesture reach the
              // filter, so the parent keeps the whole touch.
              if (!interactionEnabled) return@pointerInteropFilter false
              val hit = nearestPoint(touchedCurve, currentValue, plotSize.width, density)
              pointerDown = true
              pointerHasDragged = false
              pressOrigin = Offset(event.x, event.y)
              lastMotionPosition = Offset(event.x, event.y)
              // Stops a scrolling parent from taking over a vertical drag on the plot.
              disallowParentTouch(true)
              // The edit is opened before a possible insertion, so the new point and any later
              // drag of it end up in the same edit.
              model.beginCurveEdit()
              grabbedPoint = hit
              // A press away from every point adds one there.
              insertedPoint = if (hit == null) {
                insertCurvePoint(
                  model = model,
                  channel = curveChannel,
                  curve = touchedCurve,
                  value = currentValue,
                )
              } else {
                null
              }
              // Falls back to 0 only when the press hit no point and insertCurvePoint returned
              // null.
              dragPoint = hit ?: insertedPoint ?: 0
              true
            }

            MotionEvent.ACTION_MOVE -> {
              // Moves from a gesture that did not start with an accepted ACTION_DOWN here are
              // ignored.
              if (!pointerDown) {
                return@pointerInteropFilter false
              }
              val position = Offset(event.x, event.y)
              // Once the slop is passed, the drag flag stays set until ACTION_UP or ACTION_CANCEL,
              // so small moves after that still drag the point.
              if (!pointerHasDragged && (position - pressOrigin).getDistance() > touchSlop) {
                pointerHasDragged = true
              }
              // A move event at an unchanged position does not call dragCurvePoint again. Before
              // the slop is passed, no move changes the curve.
              if (pointerHasDragged && position != lastMotionPosition) {
                dragCurvePoint(
                  model = model,
                  channel = curveChannel,
                  curve = touchedCurve,
                  point = dragPoint,
                  value = currentValue,
                )
              }
              // Updated even before the slop is passed, so the first real drag compares against
              // the latest position.
              lastMotionPosition = position
              true
            }

            MotionEvent.ACTION_UP -> {
              if (!pointerDown) {
                return@pointerInteropFilter false
              }
              selectedPoint = dragPoint
              // A tap on an existing point only selects it.
              model.finishCurveEdit(insertedPoint == null && !pointerHasDragged)
              pointerDown = false
              pointerHasDragged = false
              grabbedPoint = null
              insertedPoint = null
              pressOrigin = Offset.Zero
              lastMotionPosition = Offset.Zero
              disallowParentTouch(false)
              true
            }

            // On cancel, the selection moves only to a point that was grabbed. A point inserted by
            // this press does not become selected.
            MotionEvent.ACTION_CANCEL -> {
              val wasPointerDown = pointerDown
              if (wasPointerDown) {
                model.finishCurveEdit(true)
                grabbedPoint?.let { selectedPoint = it }
              }
              pointerDown = false
              pointerHasDragged = false
              grabbedPoint = null
              insertedPoint = null
              pressOrigin = Offset.Zero
              lastMotionPosition = Offset.Zero
              disallowParentTouch(false)
              // Reports the event as consumed only if this filter owned the gesture.
              wasPointerDown
            }

            else -> false
          }
        },
    ) {
      drawCurve(model, gridColor, referenceColor, curve, curveStroke, plotColor, curveChannel, activePoint)
    }
    else Column(
      Modifier
        .height(height)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(top = 4.dp),
    ) {
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(
          onClick = {
            selectedPoint = (activePoint - 1).coerceAtLeast(0)
          },
          enabled = interactionEnabled && activePoint > 0,
        ) { Icon(Icons.Rounded.ChevronLeft, contentDescription = previousPointText) }
        Text(
          stringResource(R.string.curve_point, activePoint + 1, curve.points.size),
          Modifier.weight(1f),
          style = MaterialTheme.typography.labelMedium,
        )
        IconButton(
          onClick = {
            selectedPoint = (activePoint + 1).coerceAtMost(curve.points.lastIndex)
          },
          enabled = interactionEnabled && activePoint < curve.points.lastIndex,
        ) { Icon(Icons.Rounded.ChevronRight, contentDescription = nextPointText) }
      }
      CurveValueSlider(
        label = stringResource(R.string.curve_input),
        value = selectedCoordinate.x,
        enabled = interactionEnabled && activePoint in 1..<curve.points.lastIndex,
        onStart = model::beginCurveEdit,
        onEnd = { model.finishCurveEdit() },
        onCancel = { model.finishCurveEdit(true) },
        onValueChange = { value ->
          onInputChanged(model, curveChannel, activePoint, selectedCoordinate, value)
        },
      )
      CurveValueSlider(
        label = stringResource(R.string.curve_output),
        value = selectedCoordinate.y,
        enabled = interactionEnabled,
        onStart = model::beginCurveEdit,
        onEnd = { model.finishCurveEdit() },
        onCancel = { model.finishCurveEdit(true) },
        onValueChange = { value ->
          onOutputChanged(model, curveChannel, activePoint, selectedCoordinate, value)
        },
      )
    }

    Text(
      stringResource(R.string.curve_hint),
      Modifier.padding(top = 4.dp),
      color = referenceColor,
      style = MaterialTheme.typography.labelSmall,
    )

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f).padding(start = 8.dp)) {
        Text(
          stringResource(R.string.curve_point, activePoint + 1, curve.points.size),
          color = referenceColor,
          style = MaterialTheme.typography.labelSmall,
          maxLines = 1,
        )
        // Coordinates are shown on a 0..255 scale.
        val inputLevel = (selectedCoordinate.x * 255f + 0.5f).toInt()
        val outputLevel = (selectedCoordinate.y * 255f + 0.5f).toInt()
        Text(
          stringResource(R.string.curve_coordinates, inputLevel, outputLevel),
          color = curveStroke,
          style = MaterialTheme.typography.labelMedium,
          maxLines = 1,
        )
      }
      IconButton(
        onClick = {
          removePoint(
            model = model,
            curves = curves,
            channel = curveChannel,
            curve = curve,
            pointIndex = activePoint,
            selectedPoint = { selectedPoint = it },
          )
        },
        enabled = interactionEnabled && activePoint in 1..<curve.points.lastIndex,
      ) { Icon(Icons.Rounded.Remove, contentDescription = stringResource(R.string.curve_remove_point)) }
      IconToggleButton(
        checked = preciseMode,
        onCheckedChange = {
          preciseMode = it
        },
        enabled = interactionEnabled,
      ) {
        Icon(
          if (preciseMode) Icons.Rounded.ShowChart else Icons.Rounded.Tune,
          contentDescription = stringResource(
            if (preciseMode) R.string.curve_hide_precision else R.string.curve_show_precision,
          ),
        )
      }
      Box {
        IconButton(
          onClick = { showResetMenu = true },
          enabled = interactionEnabled,
        ) { Icon(Icons.Rounded.RestartAlt, contentDescription = stringResource(R.string.reset)) }
        DropdownMenu(expanded = showResetMenu, onDismissRequest = { showResetMenu = false }) {
          // Disabled when this channel is already the identity curve, so a reset never records an
          // edit with no change.
          DropdownMenuItem(
            text = { Text(stringResource(R.string.curve_reset_channel)) },
            onClick = {
              showResetMenu = false
              model.beginCurveEdit()
              model.changeCurves(curves.with(curveChannel, ToneCurve.IDENTITY))
              selectedPoint = 0
              model.finishCurveEdit()
            },
            enabled = interactionEnabled && curve != ToneCurve.IDENTITY,
          )
          // Disabled when every channel is already at its default.
          DropdownMenuItem(
            text = { Text(stringResource(R.string.curve_reset_all)) },
            onClick = {
              showResetMenu = false
              model.beginCurveEdit()
              model.changeCurves(ToneCurves.IDENTITY)
              selectedPoint = 0
              model.finishCurveEdit()
            },
            enabled = interactionEnabled && !curves.isDefault(),
          )
        }
      }
    }
  }
}
