/*
 * Builds the tone-curve editing UI: a panel row that summarises the curves and opens a full-screen
 * dialog, the dialog's header and adaptive workspace, and the interactive curve plot with its
 * precise sliders. Curve changes go through the view model. Each gesture or button action is
 * bracketed by beginCurveEdit, one or more changeCurves calls and finishCurveEdit. The cancel,
 * dismiss and mode-toggle paths pass true to finishCurveEdit. Every edit reads the current
 * ToneCurves from model.params, replaces one channel with ToneCurves.with, and writes the result
 * back. The selected channel, selected point and precise mode live in saveable state under the
 * "tools" key, so both workspace layouts share them.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.feature.editor.EditorViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.seldetix.android.ui.theme.TheiaShapes
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.clip
import com.seldetix.android.feature.editor.ui.PhotoCanvas
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlin.math.sqrt
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.seldetix.android.core.color.CurvePoint
import kotlin.math.abs
import kotlin.math.hypot
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width

/**
 * Full-screen editor shown inside the dialog: a header row with back, undo, redo and a
 * photo/histogram toggle, then the workspace, which fills the height left below the header and
 * above the navigationSpace padding.
 */
@Composable
internal fun CurveEditor(vm: EditorViewModel,
    enabled: Boolean,
    navigationSpace: Dp,
    close: () -> Unit,
	modifier: Modifier = Modifier) {
	// Plain remember, so the photo-only flag is kept across recompositions but not saved with the
	// instance state; the workspace reads and writes it through the shared MutableState.
	val photoOnly = remember {
		mutableStateOf(false)
	}
	// Wraps the whole workspace so its rememberSaveable values are stored under one key while this
	// composable is in the composition.
	val savedState = rememberSaveableStateHolder()
	// Separate holder for the per-tool saved state inside the workspace.
	val toolState = rememberSaveableStateHolder()

	Column(
		modifier = Modifier.fillMaxSize().statusBarsPadding().padding(bottom = navigationSpace)
	) {
		Row(
			modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			IconButton(onClick = close) {
				Icon(Icons.Filled.ArrowBack, contentDescription = null)
			}
			Text(
				text = stringResource(R.string.curve_title),
				modifier = Modifier.weight(1f),
				style = MaterialTheme.typography.titleMedium
			)
			// finishCurveEdit runs before undo so any edit still open is ended before the history
			// moves; redo below follows the same order.
			IconButton(
				onClick = {
					vm.finishCurveEdit()
					vm.undo()
				},
				enabled = enabled && vm.canUndo
			) {
				Icon(Icons.Filled.Undo, contentDescription = stringResource(R.string.undo))
			}
			IconButton(
				onClick = {
					vm.finishCurveEdit()
					vm.redo()
				},
				enabled = enabled && vm.canRedo
			) {
				Icon(Icons.Filled.Redo, contentDescription = stringResource(R.string.redo))
			}
			// Switching between the photo-only view and the curve workspace first ends any open
			// edit with true, because the curve controls may leave the composition. The icon shows
			// Photo while the photo-only view is active and Timeline otherwise.
			IconButton(
				onClick = {
					vm.finishCurveEdit(true)
					photoOnly.value = !photoOnly.value
				},
				content = {
					Icon(
						imageVector = if (photoOnly.value) Icons.Filled.Photo else Icons.Filled.Timeline,
						contentDescription = stringResource(if (photoOnly.value) R.string.curve_photo_mode else R.string.curve_histogram_mode))
				}
			)
			// A second way out next to the arrow; both buttons call the same close callback.
			TextButton(onClick = close) {
				Text(stringResource(R.string.back))
			}
		}
		HorizontalDivider()
		// All curve content is kept under one saved-state key.
		savedState.SaveableStateProvider(key = "curve-workspace") {
			// Receives both the photo-only flag and the separate tool state holder, so the curve
			// controls keep their saved state under their own key inside the workspace key.
			CurveEditorColumnContent(
				vm = vm,
				photoOnly = photoOnly,
				toolState = toolState
			)
		}
	}
}

// Curve panel entry: a header with the curve summary and a button that opens the
// full-screen curve editing dialog.
@Composable
fun CurveEditor(model: EditorViewModel) {
    // Keyed by currentUri: when another photo is loaded, rememberSaveable recreates the state as
    // false, so an open dialog closes instead of staying open for the new photo.
    val isOpen = rememberSaveable(model.currentUri) { mutableStateOf(false) }
    val isPhotoOnly = rememberSaveable(model.currentUri) { mutableStateOf(false) }
    val dialogState = rememberSaveableStateHolder()
    val panelState = rememberSaveableStateHolder()
    // Also blocks editing while cropping, which the plot's own interactionEnabled check does not
    // include; this value is passed as enabled to the dialog's header buttons.
    val contentEnabled = model.hasPhoto && !model.busy && !model.isCropping && !model.isExporting &&
        !model.isBatchExporting
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Column(
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                text = stringResource(R.string.curve_title),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                text =
                                    stringResource(
                                        if (model.params.unreadableToneCurves != null) {
                                            // Unreadable curves win over every other state, so the
                                            // summary says they are unsupported even if toneCurves
                                            // happens to be the default.
                                            R.string.curve_unsupported
                                        } else if (model.params.toneCurves.isDefault) {
                                            // Shown when every channel is still at its default
                                            // curve; otherwise the changed summary follows.
                                            R.string.curve_entry_summary
                                        } else {
                                           R.string.curve_entry_changed
                                        },
                                    ),
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                    )
                    OutlinedButton(
                        onClick = {
                            isPhotoOnly.value = false
                            isOpen.value = true
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = contentEnabled,
                        shape = TheiaShapes.control,
                        content = { curveButtonLabel() },
                    )
                },
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
            )
        },
    )
   // The dialog exists only while isOpen is true. Every way of closing it (system back, outside
   // dismiss, arrow, back button) goes through closeDialog, which ends the edit with true and
   // resets both flags.
   if (isOpen.value) {
           val closeDialog = {
               model.finishCurveEdit(true)
               isPhotoOnly.value = false
               isOpen.value = false
           }
           // Because decorFitsSystemWindows is false, the dialog draws under the navigation bar,
           // so its height is added as bottom padding, with at least 24dp when the bar is small or
           // absent.
           val bottomInset =
               WindowInsets.navigationBars
                   .asPaddingValues()
                   .calculateBottomPadding()
                   .coerceAtLeast(24.dp)
           // usePlatformDefaultWidth = false lets the Surface fill the whole window instead of the
           // platform's narrow dialog width.
           Dialog(
               onDismissRequest = closeDialog,
               properties =
                   DialogProperties(
                       usePlatformDefaultWidth = false,
                       decorFitsSystemWindows = false,
                   ),
               content = {
                   Surface(
                       modifier = Modifier.fillMaxSize(),
                       color = MaterialTheme.colorScheme.background,
                       content = {
                           CurveEditor(
                               vm = model,
                               enabled = contentEnabled,
                               navigationSpace = bottomInset,
                               close = closeDialog,
                           )
                       },
                   )
               },
           )
       }
   }

/**
 * Label for the open button, kept as a separate composable so the OutlinedButton's content lambda
 * stays short.
 */
@Composable
private fun curveButtonLabel() = Text(stringResource(R.string.curve_edit))

// Shows the edited photo inside a panel-shaped clip, without reacting to taps.
@Composable
internal fun CurvePhotoPreview(model: EditorViewModel, modifier: Modifier) {
    // Clipping happens before PhotoCanvas draws, so the photo takes the panel's rounded shape in
    // every layout that calls this.
    Box(modifier.clip(TheiaShapes.panel)) {
        PhotoCanvas(
            model,
            false,
            {},
            Modifier.fillMaxSize(),
            false,
            MaterialTheme.colorScheme.background,
        )
    }
}

/**
 * Curve editor controls. They include channel tabs and either the touch plot or precise sliders.
 * Below these sit a readout of the selected point, remove, precision and reset actions. Touch
 * handling is a small state machine over the remembered pointer fields below. It opens an edit on
 * ACTION_DOWN and ends it on ACTION_UP or ACTION_CANCEL. Unreadable curves replace everything with
 * a single reset action.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CurveControls(
  model: EditorViewModel,
  height: Dp,
  modifier: Modifier = Modifier,
) {
  // The order must match CurveChannel.entries, because selectedIndex indexes both this list and
  // the enum.
  val channels = listOf(
    stringResource(R.string.curve_rgb),
    stringResource(R.string.curve_luma),
    stringResource(R.string.curve_red),
    stringResource(R.string.curve_green),
    stringResource(R.string.curve_blue),
  )
  // Saved so the chosen channel survives recreation and switching between workspace layouts under
  // the same "tools" key.
  var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
  // Keyed by photo and channel: switching either restarts the selection at point 0.
  var selectedPoint by rememberSaveable(model.currentUri, selectedIndex) { mutableIntStateOf(0) }
  // When true the plot is replaced by the sliders; saved like the channel.
  var preciseMode by rememberSaveable { mutableStateOf(false) }
  var showResetMenu by remember { mutableStateOf(false) }
  // Latest pixel size of the plot, needed to turn touch coordinates into curve values.
  var plotSize by remember { mutableStateOf(IntSize.Zero) }
  // Index of an existing point under the finger at ACTION_DOWN, or null when the press missed
  // every point.
  var grabbedPoint by remember { mutableStateOf<Int?>(null) }
  // Index of the point that ACTION_MOVE drags: the grabbed point, the newly inserted one, or 0
  // when neither exists.
  var dragPoint by remember { mutableIntStateOf(0) }
  // Press location, used to measure the distance against the touch slop.
  var pressOrigin by remember { mutableStateOf(Offset.Zero) }
  // Index of the point added by this press, or null when the press grabbed a point or the curve
  // refused the insertion.
  var insertedPoint by remember { mutableStateOf<Int?>(null) }
  // Set once the press has moved past the touch slop.
  var pointerHasDragged by remember { mutableStateOf(false) }
  // True between a handled ACTION_DOWN and its ACTION_UP or ACTION_CANCEL; ACTION_MOVE and
  // ACTION_UP are ignored while it is false.
  var pointerDown by remember { mutableStateOf(false) }
  // Last position handled by ACTION_MOVE.
  var lastMotionPosition by remember { mutableStateOf(Offset.Zero) }
  // One request handle for the plot's pointer filter.
  val disallowParentTouch = remember { RequestDisallowInterceptTouchEvent() }
  // Derives the enum entry from the saved index, relying on the order shared with the channels
  // list.
  val curveChannel = CurveChannel.entries[selectedIndex]
  val curves = model.params.toneCurves
  val curve = curves[curveChannel]
  // Gate for every control in this panel; unlike the dialog's enabled flag it does not check
  // cropping.
  val interactionEnabled = model.hasPhoto &&
    !model.busy &&
    !model.isExporting &&
    !model.isBatchExporting
  // Clamps a stale selection to the current curve. For example, if selectedPoint is 5 but the
  // curve now has 3 points, point 2 is active.
  val activePoint = selectedPoint.coerceIn(curve.points.indices)
  // Coordinates of the active point, in 0..1 units, shown in the readout and used by the sliders.
  val selectedCoordinate = curve.points[activePoint]
  // Accessibility state text for the plot, naming the selected channel.
  val semanticsSummary = stringResource(R.string.curve_plot, channels[selectedIndex])

  // Curves that could not be read are not plotted; they can only be reset.
  if (model.params.unreadableToneCurves != null) {
    // Fallback view when the stored curves cannot be read: an explanation and a reset that
    // replaces every channel with the identity in one edit.
    Column {
      Text(
        stringResource(R.string.curve_unsupported),
        style = MaterialTheme.typography.bodyMedium,
      )
      Text(
        stringResource(R.string.curve_unsupported_hint),
        style = MaterialTheme.typography.bodySmall,
      )
      TextButton(
        onClick = {
          model.beginCurveEdit()
          model.changeCurves(ToneCurves.IDENTITY)
          model.finishCurveEdit()
        },
        enabled = interactionEnabled,
      ) { Text(stringResource(R.string.reset)) }
    }
    // Leaving early skips the rest of the composable, including the DisposableEffect and the plot,
    // so no touch handling exists in this state.
    return
  }

  val addMidpointText = stringResource(R.string.curve_add_midpoint)
  val previousPointText = stringResource(R.string.curve_previous_point)
  val nextPointText = stringResource(R.string.curve_next_point)
  // Runs its cleanup when the photo or channel changes or the controls leave the composition. The
  // cleanup releases the parent's touch interception and ends any edit left open by an unfinished
  // gesture.
  DisposableEffect(model.currentUri, curveChannel) {
    onDispose {
      disallowParentTouch(false)
      model.finishCurveEdit()
    }
  }
  // Red, green and blue channels get their own tints; the combined RGB and luma channels use the
  // theme's primary colour.
  val curveStroke = when (curveChannel) {
    CurveChannel.RED -> Color(0xFFED9691)
    CurveChannel.GREEN -> Color(0xFF9DCB9E)
    CurveChannel.BLUE -> Color(0xFF98B6ED)
    else -> MaterialTheme.colorScheme.primary
  }
  val gridColor = MaterialTheme.colorScheme.outlineVariant
  val referenceColor = MaterialTheme.colorScheme.onSurfaceVariant
  val plotColor = MaterialTheme.colorScheme.surfaceContainerLow
  // Pixels per dp, used to convert the 18dp inset and the 28dp reach into plot pixels.
  val density = LocalDensity.current.density
  // Movement in pixels a press must exceed before it counts as a drag.
  val touchSlop = LocalViewConfiguration.current.touchSlop
  // Plot pixels to curve values, inside the same 18dp inset drawCurveCanvas draws with.
  fun plotToCurveValue(point: Pair<Float, Float>, width: Float, height: Float): CurvePoint {
    // Maps pixels to 0..1 values inside the inset, with y flipped so the top is 1. Example: width
    // 400px at density 2 gives an inset of 36px and a usable width of 328px, so x=200 maps to 0.5.
    // coerceAtLeast(1f) avoids dividing by zero before the first layout reports a size.
    val inset = 18f * density
    return CurvePoint(
      ((point.first - inset) / (width - inset * 2f).coerceAtLeast(1f)).coerceIn(0f, 1f),
      (1f - (point.second - inset) / (height - inset * 2f).coerceAtLeast(1f)).coerceIn(0f, 1f),
    )
  }

  // Vertical stack: channel tabs, plot or sliders, hint, then the point readout and action row.
  Column(modifier.fillMaxWidth()) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // One equal-width tab per channel. Selecting a different channel ends any open edit; tapping
      // the selected tab again leaves the edit untouched. The new index also resets selectedPoint
      // through its key.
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
              // Tells accessibility services which tab is the current channel.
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
          // Single line so long channel names do not grow the tab row.
          Text(
            channelText,
            maxLines = 1,
          )
        }
      }
    }

    // The plot is composed only outside precise mode; the else branch below shows the sliders at
    // the same height.
    if (!preciseMode) Canvas(
      Modifier
        .fillMaxWidth()
        .height(height)
        .clip(TheiaShapes.panel)
        .background(plotColor)
        .semantics {
          // Announces which channel's curve the plot shows.
          stateDescription = semanticsSummary
          // Actions are exposed only while editing is allowed; a disabled plot only reports its
          // state.
          if (interactionEnabled) {
            contentDescription = addMidpointText
            onClick(label = addMidpointText) {
              // The accessibility click adds a midpoint in the widest gap as one edit and selects
              // the new point.
              selectedPoint = insertCurveMidpoint(
                model = model,
                curves = curves,
                channel = curveChannel,
                curve = curve,
                selectedIndex = activePoint,
              )
              // Returning true reports the action as handled.
              true
            }
            // Previous and next step from the active point captured at this composition, clamped
            // to the ends of the curve.
            customActions = listOf(
              CustomAccessibilityAction(previousPointText) {
                // Stays at 0 on the first point.
                selectedPoint = (activePoint - 1).coerceAtLeast(0)
                true
              },
              CustomAccessibilityAction(nextPointText) {
                // Stays on the last index at the end of the curve.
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
          // Converted on every event, even when the branch below does not use it, so all branches
          // see the same mapping.
          val currentValue = plotToCurveValue(
            point = event.x to event.y,
            width = plotSize.width.toFloat(),
            height = plotSize.height.toFloat(),
          )
          when (event.actionMasked) {
            // Starts a gesture. It finds the point under the finger, blocks the scrolling parent
            // from taking the touch, opens an edit and, on a miss, tries to add a point at the
            // press.
            MotionEvent.ACTION_DOWN -> {
              // A disabled plot does not consume the press, so the parent can handle it.
              if (!interactionEnabled) return@pointerInteropFilter false
              // Null unless a point lies within 28dp; see nearestPoint.
              val hit = nearestPoint(touchedCurve, currentValue, plotSize.width, density)
              pointerDown = true
              pointerHasDragged = false
              pressOrigin = Offset(event.x, event.y)
              lastMotionPosition = Offset(event.x, event.y)
              // Stops the enclosing verticalScroll from intercepting, so vertical drags move the
              // point instead of scrolling the panel.
              disallowParentTouch(true)
              // The edit opens before any insertion, so adding and then dragging a point form a
              // single edit.
              model.beginCurveEdit()
              grabbedPoint = hit
              // A press away from every point adds one there.
              insertedPoint = if (hit == null) {
                // Returns null when the curve does not accept a point there; in that case there is
                // nothing to drag.
                insertCurvePoint(
                  model = model,
                  channel = curveChannel,
                  curve = touchedCurve,
                  value = currentValue,
                )
              } else {
                // An existing point was hit, so nothing is inserted.
                null
              }
              // Falls back to 0 only when nothing was grabbed or inserted; the move branch then
              // drags nothing because it also requires one of them.
              dragPoint = hit ?: insertedPoint ?: 0
              // Consuming the down event is what keeps the later events of this gesture coming to
              // this filter.
              true
            }

            MotionEvent.ACTION_MOVE -> {
              // Ignores moves that belong to a gesture this filter did not start.
              if (!pointerDown) {
                return@pointerInteropFilter false
              }
              val position = Offset(event.x, event.y)
              // Latches once: after the finger leaves the slop circle, the gesture stays a drag
              // even if it returns.
              if (!pointerHasDragged && (position - pressOrigin).getDistance() > touchSlop) {
                pointerHasDragged = true
              }
              // Drags only after the slop is passed, only when the position really changed, and
              // only when a point is held. The point jumps to the finger's mapped value rather
              // than keeping its offset.
              if (pointerHasDragged && position != lastMotionPosition && (grabbedPoint != null || insertedPoint != null)) {
                // Uses the curve read at event time, so each move builds on the previous move's
                // result.
                dragCurvePoint(
                  model = model,
                  channel = curveChannel,
                  curve = touchedCurve,
                  point = dragPoint,
                  value = currentValue,
                )
              }
              // Remembered so a repeated event at the same position does not cause another change.
              lastMotionPosition = position
              true
            }

            // Ends the gesture: it selects the held point, ends the edit, and clears every pointer
            // field so the next press starts fresh.
            MotionEvent.ACTION_UP -> {
              if (!pointerDown) {
                return@pointerInteropFilter false
              }
              // Leaves the selection alone when the press neither hit nor added a point.
              if (grabbedPoint != null || insertedPoint != null) selectedPoint = dragPoint
              // A tap on an existing point only selects it.
              model.finishCurveEdit(insertedPoint == null && (!pointerHasDragged || grabbedPoint == null))
              pointerDown = false
              pointerHasDragged = false
              grabbedPoint = null
              insertedPoint = null
              pressOrigin = Offset.Zero
              lastMotionPosition = Offset.Zero
              // Gives touch interception back to the parent.
              disallowParentTouch(false)
              true
            }

            // A cancelled gesture ends its edit with true and keeps a grabbed point selected. It
            // returns true only when this filter had started the gesture.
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
              wasPointerDown
            }

            else -> false
          }
        },
    ) {
      // plotColor is passed as the point fill, so unselected points look hollow against the plot
      // background.
      drawCurveCanvas(model, gridColor, referenceColor, curve, curveStroke, plotColor, curveChannel, activePoint)
    }
    else Column(
      Modifier
        .height(height)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(top = 4.dp),
    ) {
      // Precise mode header: step buttons around a "point n of m" label.
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Disabled on the first point.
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
        // Disabled on the last point.
        IconButton(
          onClick = {
            selectedPoint = (activePoint + 1).coerceAtMost(curve.points.lastIndex)
          },
          enabled = interactionEnabled && activePoint < curve.points.lastIndex,
        ) { Icon(Icons.Rounded.ChevronRight, contentDescription = nextPointText) }
      }
      // The input position can only be changed for inner points, so the first and last points keep
      // their x. Example: with 3 points only index 1 enables this slider. Every value change
      // reopens the edit before moving the point.
      CurveValueSlider(
        label = stringResource(R.string.curve_input),
        value = selectedCoordinate.x,
        enabled = interactionEnabled && activePoint in 1..<curve.points.lastIndex,
        onInteractionStarted = model::beginCurveEdit,
        onInteractionFinished = { model.finishCurveEdit() },
        onInteractionCancelled = { model.finishCurveEdit(true) },
        onValueChange = { value ->
          moveCurvePointX(model, curveChannel, activePoint, selectedCoordinate, value)
        },
      )
      // Output can be changed for every point, the end points included.
      CurveValueSlider(
        label = stringResource(R.string.curve_output),
        value = selectedCoordinate.y,
        enabled = interactionEnabled,
        onInteractionStarted = model::beginCurveEdit,
        onInteractionFinished = { model.finishCurveEdit() },
        onInteractionCancelled = { model.finishCurveEdit(true) },
        onValueChange = { value ->
          moveCurvePointY(model, curveChannel, activePoint, selectedCoordinate, value)
        },
      )
    }

    // Short usage hint under the plot or sliders.
    Text(
      stringResource(R.string.curve_hint),
      Modifier.padding(top = 4.dp),
      color = referenceColor,
      style = MaterialTheme.typography.labelSmall,
    )

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f).padding(start = 8.dp)) {
        // Shows the 1-based position of the active point and the total number of points.
        Text(
          stringResource(R.string.curve_point, activePoint + 1, curve.points.size),
          color = referenceColor,
          style = MaterialTheme.typography.labelSmall,
          maxLines = 1,
        )
        // Coordinates are shown on a 0..255 scale.
        val inputLevel = (selectedCoordinate.x * 255f + 0.5f).toInt()
        // Rounds to the nearest level. Example: y = 0.5 gives 127.5 + 0.5 = 128.
        val outputLevel = (selectedCoordinate.y * 255f + 0.5f).toInt()
        Text(
          stringResource(R.string.curve_coordinates, inputLevel, outputLevel),
          color = curveStroke,
          style = MaterialTheme.typography.labelMedium,
          maxLines = 1,
        )
      }
      // Removing is allowed only for inner points, so a curve always keeps its two end points
      // through this button.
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
      // Switches between plot and sliders. The touch state is not involved, because the plot
      // leaves the composition.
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
      // The Box anchors the reset menu to its button.
      Box {
        IconButton(
          onClick = { showResetMenu = true },
          enabled = interactionEnabled,
        ) { Icon(Icons.Rounded.RestartAlt, contentDescription = stringResource(R.string.reset)) }
        DropdownMenu(expanded = showResetMenu, onDismissRequest = { showResetMenu = false }) {
          // Replaces only the current channel with the identity curve in one edit and selects
          // point 0. It is disabled when that channel is already the identity.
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
          // Replaces every channel with the identity in one edit. It is disabled when the curves
          // are already the default.
          DropdownMenuItem(
            text = { Text(stringResource(R.string.curve_reset_all)) },
            onClick = {
              showResetMenu = false
              model.beginCurveEdit()
              model.changeCurves(ToneCurves.IDENTITY)
              selectedPoint = 0
              model.finishCurveEdit()
            },
            enabled = interactionEnabled && !curves.isDefault,
          )
        }
      }
    }
  }
}

// The small state readers and writers for the curve controls, plus the handlers
// for the curve's accessibility actions and for touch input on the curve canvas.

private fun readSelectedIndex(state: MutableIntState): Int {
    // Reads the selected channel index for describeSelected.
    return state.intValue
}

/**
 * Reads the focused point index held by a MutableIntState.
 */
private fun readFocusedIndex(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Plain reader for a boolean editing flag.
 */
private fun readEditing(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Plain writer for the editing flag.
 */
private fun writeEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Plain reader for a hover flag.
 */
private fun readHovering(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Plain writer for the hover flag.
 */
private fun writeHovering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the canvas size that handleCurveTouch uses to map events.
 */
private fun readCanvasSize(state: MutableState<IntSize>): IntSize {
    return state.value
}

/**
 * Stores a new canvas size.
 */
private fun writeCanvasSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/**
 * The curve being dragged, or null when no drag is active; handleCurveTouch uses null to tell a
 * drag from a plain press.
 */
private fun readDraggedCurve(state: MutableState<ToneCurve?>): ToneCurve? {
    return state.value
}

/**
 * Index of the point being dragged.
 */
private fun readDragIndex(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Offset from the finger to the dragged point, in 0..1 units.
 */
private fun readDragOffset(state: MutableState<Offset>): Offset {
    return state.value
}

/**
 * Stores the finger-to-point offset set at the press.
 */
private fun writeDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

/**
 * Press location kept for a possible tap-to-add, or null when the press started a drag or was
 * released.
 */
private fun readPressPosition(state: MutableState<Offset?>): Offset? {
    return state.value
}

/**
 * True when a press inserted a point that has not yet been written to the model.
 */
private fun readArmed(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Sets or clears the armed flag.
 */
private fun writeArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * True once the finger has moved past the slop since the press.
 */
private fun readMoving(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Sets or clears the moving flag.
 */
private fun writeMoving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Position of the press that moving is measured from.
 */
private fun readLastTouch(state: MutableState<Offset>): Offset {
    return state.value
}

/**
 * Stores the press position for the slop check.
 */
private fun writeLastTouch(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

/**
 * Ends any open edit before changing the selected channel, so the edit does not carry over to
 * another channel.
 */
private fun onSelectControl(
    model: EditorViewModel,
    index: Int,
    state: MutableIntState,
) {
    model.finishCurveEdit()
    writeSelectedIndex(state, index)
}

/**
 * Marks a tab as selected when its index equals the stored selection.
 */
private fun describeSelected(
    index: Int,
    state: MutableIntState,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = readSelectedIndex(state) == index
}

/**
 * Sets the plot's accessibility label. The state text is the point count written as a number. When
 * actions are enabled it adds add-midpoint, previous and next actions that update the focused
 * index state.
 */
private fun applyCurveSemantics(
    description: String,
    curve: ToneCurve,
    withActions: Boolean,
    addLabel: String,
    previousLabel: String,
    nextLabel: String,
    model: EditorViewModel,
    curves: ToneCurves,
    channel: CurveChannel,
    state: MutableIntState,
    index: Int,
    semantics: SemanticsPropertyReceiver,
) {
    // The caller's description becomes the content description.
    semantics.contentDescription = description
    semantics.stateDescription = curve.points.size.toString()
    if (withActions) {
        semantics.customActions = listOf(
            CustomAccessibilityAction(label = addLabel) {
                // Insert a point in the middle of the widest gap between neighbouring points
                model.beginCurveEdit()
                // Example: points at x 0, 0.3 and 1 give gaps of 0.3 and 0.7, so the new point
                // goes at 0.65 with the y the curve already has there.
                val widestGap = curve.points.zipWithNext().maxBy { it.second.x - it.first.x }
                val x = (widestGap.first.x + widestGap.second.x) / 2f
                val next = curve.add(x, curve.evaluate(x))
                model.changeCurves(curves.with(channel, next))
                // Finds the new point by its exact x and falls back to 0 when no point has that x.
                writeFocusedIndex(state, next.points.indexOfFirst { it.x == x }.coerceAtLeast(0))
                model.finishCurveEdit()
                true
            },
            CustomAccessibilityAction(label = previousLabel) {
                // Clamps at the first point.
                writeFocusedIndex(state, (index - 1).coerceAtLeast(0))
                true
            },
            CustomAccessibilityAction(label = nextLabel) {
                // Clamps at the last point.
                writeFocusedIndex(state, (index + 1).coerceAtMost(curve.points.lastIndex))
                true
            },
        )
    }
}

// Handles touches on the curve canvas; returns whether the event was consumed.
@OptIn(ExperimentalComposeUiApi::class)
private fun handleCurveTouch(
    enabled: Boolean,
    scale: Float,
    model: EditorViewModel,
    channel: CurveChannel,
    disallowIntercept: RequestDisallowInterceptTouchEvent,
    slop: Float,
    canvasSize: MutableState<IntSize>,
    lastTouch: MutableState<Offset>,
    moving: MutableState<Boolean>,
    armed: MutableState<Boolean>,
    pressPosition: MutableState<Offset?>,
    dragIndex: MutableIntState,
    focusedIndex: MutableIntState,
    dragOffset: MutableState<Offset>,
    draggedCurve: MutableState<ToneCurve?>,
    event: MotionEvent,
): Boolean {
    // A disabled canvas consumes nothing.
    if (!enabled) return false
    // Same 18dp inset as the drawing, so touch and drawing share one coordinate frame.
    val inset = 18f * scale
    // At least 1px, so the division stays finite before layout.
    val width = (readCanvasSize(canvasSize).width - inset * 2f).coerceAtLeast(1f)
    val height = (readCanvasSize(canvasSize).height - inset * 2f).coerceAtLeast(1f)
    // Event position in 0..1 curve units, with y flipped so the top is 1.
    val normalized = Offset(
        x = ((event.x - inset) / width).coerceIn(0f, 1f),
        y = (1f - (event.y - inset) / height).coerceIn(0f, 1f),
    )
    // State machine over the shared holders. DOWN picks a drag, a quarter-mark insertion or a
    // pending tap. MOVE drags or hands the touch back to the parent. UP commits. A second finger
    // or a cancel aborts.
    return when (event.actionMasked) {
        // Resets the movement tracking and records where the press began.
        MotionEvent.ACTION_DOWN -> {
            writeLastTouch(lastTouch, Offset(event.x, event.y))
            writeMoving(moving, false)
            writeArmed(armed, false)
            val curve = model.params.toneCurves.get(channel)
            // Nearest point by squared pixel distance, which picks the same point as the true
            // distance.
            val index = curve.points.indices.minBy { i ->
                val point = curve.points[i]
                val dx = inset + point.x * width - event.x
                val dy = inset + (1f - point.y) * height - event.y
                dx * dx + dy * dy
            }
            val point = curve.points[index]
            val px = inset + point.x * width
            val py = inset + (1f - point.y) * height
            // The press counts as on a point within 28dp of it.
            val inPointThreshold = sqrt((event.x - px) * (event.x - px) + (event.y - py) * (event.y - py)) <= 28f * scale
            // A press off every point is remembered for tap-to-add; a press on a point clears the
            // memory.
            writePressPosition(pressPosition, if (inPointThreshold) null else Offset(event.x, event.y))
            if (!inPointThreshold) {
                // Touching the curve near a free quarter mark inserts a point there and starts dragging it
                val gridX = listOf(0.25f, 0.5f, 0.75f).firstOrNull { x ->
                    curve.points.none { kotlin.math.abs(it.x - x) < 0.04f } &&
                        (
                            Offset(inset + x * width, inset + (1f - curve.evaluate(x)) * height) -
                                Offset(event.x, event.y)
                            ).getDistance() <= inset
                }
                // With no mark close enough, nothing is inserted and the press stays pending.
                if (gridX != null) {
                    val next = curve.add(gridX, curve.evaluate(gridX))
                    // If the curve refuses the point, the press also stays pending.
                    if (next != curve) {
                        // The new curve is only held in draggedCurve and armed. The model sees it
                        // when the finger moves or, without movement, at ACTION_UP.
                        disallowIntercept(true)
                        writeArmed(armed, true)
                        writePressPosition(pressPosition, null)
                        writeDragIndex(dragIndex, next.points.indexOfFirst { it.x == gridX })
                        writeDraggedCurve(draggedCurve, next)
                        // Keeps the finger's offset from the inserted point, so the point does not
                        // jump to the finger when the drag starts.
                        writeDragOffset(
                            dragOffset,
                            Offset(
                                gridX - normalized.x,
                                curve.evaluate(gridX) - normalized.y,
                            ),
                        )
                        model.beginCurveEdit()
                        return true
                    }
                }
                // Still consumes the press so MOVE and UP arrive for tap-to-add or hand-off.
                return true
            }
            // Pressed on a point: block parent interception, focus the point and start dragging
            // it.
            disallowIntercept(true)
            writeDragIndex(dragIndex, index)
            writeFocusedIndex(focusedIndex, index)
            // Offset between the point and the finger, so the point moves by the finger's movement
            // rather than snapping under it.
            writeDragOffset(
                dragOffset,
                Offset(
                    curve.points[index].x - normalized.x,
                    curve.points[index].y - normalized.y,
                ),
            )
            // Drags start from the model's current curve.
            writeDraggedCurve(draggedCurve, curve)
            model.beginCurveEdit()
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // The latch turns on once the finger is more than slop from the press position and
            // stays on.
            writeMoving(moving, readMoving(moving) || (Offset(event.x, event.y) - readLastTouch(lastTouch)).getDistance() > slop)
            readDraggedCurve(draggedCurve)?.let { curve ->
                if (readMoving(moving)) {
                    // Finger position plus the stored offset gives the point's new value.
                    val point = normalized + readDragOffset(dragOffset)
                    val next = curve.move(readDragIndex(dragIndex), point.x, point.y)
                    writeDraggedCurve(draggedCurve, next)
                    writeFocusedIndex(focusedIndex, readDragIndex(dragIndex))
                    // Writes every drag step to the model, replacing only this channel.
                    model.changeCurves(model.params.toneCurves.with(channel, next))
                }
            }
            // Without a drag, moving a pending press past the slop drops it, gives the touch back
            // to the parent and returns false.
            if (readDraggedCurve(draggedCurve) == null) {
                readPressPosition(pressPosition)?.let { start ->
                    if ((Offset(event.x, event.y) - start).getDistance() > slop) {
                        writePressPosition(pressPosition, null)
                        disallowIntercept(false)
                        return false
                    }
                }
            }
            true
        }
        // A second finger or a system cancel aborts: it ends the edit with true and clears the
        // drag and pending press.
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
            model.finishCurveEdit(true)
            writePressPosition(pressPosition, null)
            writeDraggedCurve(draggedCurve, null)
            writeArmed(armed, false)
            disallowIntercept(false)
            true
        }
        // Ends the gesture. It commits an armed insertion that never moved, or ends a drag, or
        // turns a pending tap into a new point.
        MotionEvent.ACTION_UP -> {
            if (readDraggedCurve(draggedCurve) != null) {
                // A moved drag was already written by MOVE; only an unmoved armed insertion still
                // needs writing here.
                if (readArmed(armed) && !readMoving(moving)) {
                    val next = readDraggedCurve(draggedCurve)
                    model.changeCurves(model.params.toneCurves.with(channel, next!!))
                    writeFocusedIndex(focusedIndex, readDragIndex(dragIndex))
                }
                model.finishCurveEdit()
            } else if (readPressPosition(pressPosition) != null) {
                val curve = model.params.toneCurves.get(channel)
                val next = curve.add(normalized.x, normalized.y)
                if (next != curve) {
                    model.beginCurveEdit()
                    model.changeCurves(model.params.toneCurves.with(channel, next))
                    // Focuses the point whose x is closest to the tap.
                    writeFocusedIndex(
                        focusedIndex,
                        next.points.indices.minBy { kotlin.math.abs(next.points[it].x - normalized.x) },
                    )
                    model.finishCurveEdit()
                }
            }
            // Clears the per-gesture state for the next press.
            writePressPosition(pressPosition, null)
            writeDraggedCurve(draggedCurve, null)
            writeArmed(armed, false)
            disallowIntercept(false)
            true
        }
        else -> readDraggedCurve(draggedCurve) != null
    }
}

/**
 * Draws the plot. The layers, in order, are a histogram fill, a quarter grid, the identity
 * diagonal, the sampled curve, guide markers at free quarter marks, and the points with the
 * selection highlighted. The 18dp padding matches the inset used to map touches.
 */
private fun DrawScope.drawCurveCanvas(
    model: EditorViewModel,
    gridColor: Color,
    axisColor: Color,
    curve: ToneCurve,
    curveColor: Color,
    pointColor: Color,
    channel: CurveChannel,
    selectedIndex: Int,
) {
    // Same 18dp inset as plotToCurveValue, so drawn and touched positions agree.
    val pad = 18.dp.toPx()
    val w = size.width - pad * 2
    val h = size.height - pad * 2
    // The histogram layer is skipped while the model has none.
    model.histogram?.let { histogram ->
        // Channels without their own histogram use the average of red, green and blue
        val values = when (channel) {
            // Red, green and blue use their own histograms.
            CurveChannel.RED -> histogram.r
            CurveChannel.GREEN -> histogram.g
            CurveChannel.BLUE -> histogram.b
            else -> IntArray(256) { i ->
                (histogram.r[i] + histogram.g[i] + histogram.b[i]) / 3
            }
        }
        // At least 1, so an empty or all-zero histogram does not divide by zero.
        val maxValue = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        // The filled area starts at the bottom-left corner of the plot.
        val histPath = Path()
        histPath.moveTo(pad, pad + h)
        // Bin i sits at i/255 of the width, so bin 255 lands on the right edge.
        values.indices.forEach { i ->
            val x = pad + i * w / 255f
            // The square root lifts small bins, and 0.85 leaves headroom at the top. Example: a
            // bin at a quarter of the maximum gives 0.5, drawn at 0.425 of the height.
            val normalized = sqrt(values[i].toFloat() / maxValue)
            histPath.lineTo(x, pad + h - h * normalized * 0.85f)
        }
        // Closes the shape back along the baseline.
        histPath.lineTo(pad + w, pad + h)
        histPath.close()
        // Faint fill in the channel colour behind the grid and curve.
        drawPath(histPath, curveColor.copy(alpha = 0.10f))
    }
    // Five vertical and five horizontal lines at quarter steps; the outer frame lines are drawn
    // more opaque than the inner ones.
    repeat(5) { i ->
        val t = i / 4f
        drawLine(
            if (i == 0 || i == 4) gridColor.copy(alpha = 0.75f) else gridColor.copy(alpha = 0.35f),
            Offset(pad + w * t, pad), Offset(pad + w * t, pad + h), strokeWidth = 1.dp.toPx()
        )
        drawLine(
            if (i == 0 || i == 4) gridColor.copy(alpha = 0.75f) else gridColor.copy(alpha = 0.35f),
            Offset(pad, pad + h * t), Offset(pad + w, pad + h * t), strokeWidth = 1.dp.toPx()
        )
    }
    // Identity reference from the bottom-left to the top-right corner.
    drawLine(
        axisColor.copy(alpha = 0.35f),
        Offset(pad, pad + h),
        Offset(pad + w, pad),
        strokeWidth = 1.dp.toPx()
    )
    val curvePath = Path()
    // 257 samples cover x from 0 to 1 inclusive in steps of 1/256.
    repeat(257) { i ->
        val x = i / 256f
        val y = curve.evaluate(x)
        val px = pad + x * w
        val py = pad + h * (1f - y)
        if (i == 0) curvePath.moveTo(px, py) else curvePath.lineTo(px, py)
    }
    drawPath(curvePath, curveColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    // Guide markers are skipped where a control point already sits nearby
    listOf(0.25f, 0.5f, 0.75f).forEach { guideX ->
        if (curve.points.any { abs(it.x - guideX) < 0.04f }) return@forEach
        // The marker sits on the curve at the quarter mark, where the touch insertion rule would
        // place a point.
        val center = Offset(pad + guideX * w, pad + h * (1f - curve.evaluate(guideX)))
        drawCircle(pointColor, radius = 5.dp.toPx(), center = center)
        drawCircle(curveColor.copy(alpha = 0.55f), radius = 5.dp.toPx(), center = center, style = Stroke(1.5.dp.toPx()))
    }
    // Every point gets a ring; the selected point also gets a soft halo and a solid fill in the
    // curve colour.
    curve.points.forEachIndexed { i, point ->
        val center = Offset(pad + point.x * w, pad + h * (1f - point.y))
        if (i == selectedIndex) drawCircle(curveColor.copy(alpha = 0.20f), radius = 11.dp.toPx(), center = center)
        drawCircle(if (i == selectedIndex) curveColor else pointColor, radius = 6.dp.toPx(), center = center)
        drawCircle(curveColor, radius = 6.dp.toPx(), center = center, style = Stroke(2.dp.toPx()))
    }
}

/**
 * Reads the model's current curve and moves the point to the new x while keeping the y from the
 * caller's snapshot.
 */
private fun moveCurvePointX(
    model: EditorViewModel,
    channel: CurveChannel,
    index: Int,
    point: CurvePoint,
    x: Float,
) {
    // Only the chosen channel is replaced in the stored curves.
    model.changeCurves(model.params.toneCurves.with(channel, model.params.toneCurves[channel].move(index, x, point.y)))
}

/**
 * Keeps the snapshot x and sets a new y on the current curve.
 */
private fun moveCurvePointY(
    model: EditorViewModel,
    channel: CurveChannel,
    index: Int,
    point: CurvePoint,
    y: Float,
) {
    model.changeCurves(model.params.toneCurves.with(channel, model.params.toneCurves[channel].move(index, point.x, y)))
}

/**
 * Removes a point as one edit and selects its left neighbour. Example: removing index 2 selects 1;
 * removing index 0 selects 0.
 */
private fun removePoint(
    model: EditorViewModel,
    curves: ToneCurves,
    channel: CurveChannel,
    curve: ToneCurve,
    pointIndex: Int,
    selectedPoint: (Int) -> Unit,
) {
    // The edit opens before the change and closes after the selection update.
    model.beginCurveEdit()
    model.changeCurves(curves.with(channel, curve.remove(pointIndex)))
    selectedPoint((pointIndex - 1).coerceAtLeast(0))
    model.finishCurveEdit()
}

// Adds a point in the middle of the widest gap as one edit; returns its index.
private fun insertCurveMidpoint(
    model: EditorViewModel,
    curves: ToneCurves,
    channel: CurveChannel,
    curve: ToneCurve,
    selectedIndex: Int,
): Int {
    // Add-midpoint as one complete edit, used by the plot's accessibility click.
    model.beginCurveEdit()
    // Widest gap between neighbouring points.
    val widestGap = curve.points.zipWithNext().maxBy { it.second.x - it.first.x }
    val x = (widestGap.first.x + widestGap.second.x) / 2f
    // The new point takes the curve's current value at that x, so it starts on the curve.
    val next = curve.add(x, curve.evaluate(x))
    model.changeCurves(curves.with(channel, next))
    model.finishCurveEdit()
    // If no point with that exact x exists, for example when the curve did not take the point, the
    // previous selection is kept.
    return next.points.indexOfFirst { it.x == x }.takeIf { it >= 0 } ?: selectedIndex
}

// The point within 28dp of the press, or null.
private fun nearestPoint(curve: ToneCurve, value: CurvePoint, widthPx: Int, density: Float): Int? {
    // Converts 28dp into curve units using the width minus both 18dp insets. Example: 400px at
    // density 2 gives 56 / 328 ≈ 0.171. The same reach is applied to the vertical distance.
    val reach = 28f * density / (widthPx - 36f * density).coerceAtLeast(1f)
    // Nearest point by Euclidean distance in 0..1 units.
    val index = curve.points.indices.minBy { hypot(curve.points[it].x - value.x, curve.points[it].y - value.y) }
    // Null when even the nearest point is farther than the reach.
    return index.takeIf { hypot(curve.points[it].x - value.x, curve.points[it].y - value.y) <= reach }
}

// Adds a point at the press; returns its index, or null when the curve takes no point there.
private fun insertCurvePoint(model: EditorViewModel, channel: CurveChannel, curve: ToneCurve, value: CurvePoint): Int? {
    // Equality with the old curve tells whether the point was taken.
    val next = curve.add(value.x, value.y)
    if (next == curve) return null
    // Writes the new curve without opening an edit; the press handler has already called
    // beginCurveEdit.
    model.changeCurves(model.params.toneCurves.with(channel, next))
    // Finds the new point by its exact x value.
    return next.points.indexOfFirst { it.x == value.x }
}

/**
 * Moves one point of the given curve to the value and writes only that channel back to the model.
 */
private fun dragCurvePoint(model: EditorViewModel, channel: CurveChannel, curve: ToneCurve, point: Int, value: CurvePoint) {
    model.changeCurves(model.params.toneCurves.with(channel, curve.move(point, value.x, value.y)))
}

/**
 * Labelled slider row for a curve value, showing the value on a 0-255 scale,
 * with a track drawn in two colours and a circular thumb.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // Shared with the Slider, so this composable can observe its press and drag interactions.
    val interactionSource = remember { MutableInteractionSource() }
    // Lets the long-running collector below always call the newest cancel callback without
    // restarting.
    val latestCancelled by rememberUpdatedState(onInteractionCancelled)
    // Runs for as long as the slider stays composed and calls the cancel callback when a press or
    // drag is cancelled.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Cancel || interaction is PressInteraction.Cancel) {
                latestCancelled()
            }
        }
    }
    // A label and value row above the slider.
    Column {
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            // Same 0..255 rounding as the panel's coordinate readout.
            Text(
                "${(value * 255f + 0.5f).toInt()}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The colour dims when the slider is disabled; the thumb uses the same colour.
        val activeTrack = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = .38f)
        val inactiveTrack = MaterialTheme.colorScheme.outlineVariant
        // onInteractionStarted is called before every value, so an edit is open whenever a change
        // arrives. onValueChangeFinished ends it.
        Slider(
            value = value,
            onValueChange = { onInteractionStarted(); onValueChange(it) },
            onValueChangeFinished = onInteractionFinished,
            enabled = enabled,
            interactionSource = interactionSource,
            thumb = { Box(Modifier.size(16.dp).background(activeTrack, CircleShape)) },
            track = {
                Canvas(Modifier.fillMaxWidth().heightIn(min = 4.dp)) {
                    // Vertical centre of the track canvas.
                    val y = center.y
                    val stroke = 3.dp.toPx()
                    // Full-width inactive line first, then the active part is drawn over it.
                    drawLine(inactiveTrack, Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
                    // The active line runs from the left edge to the slider's value fraction,
                    // clamped to 0..1 to match valueRange.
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

// Small helpers that write the curve editor's state holders and read a slider's
// callback from its state.

private fun writeSelectedIndex(state: MutableIntState, value: Int) {
    // Stores a new selected index.
    state.intValue = value
}

private fun writeFocusedIndex(state: MutableIntState, value: Int) {
    // Stores the focused point index.
    state.intValue = value
}

private fun writeDraggedCurve(state: MutableState<ToneCurve?>, curve: ToneCurve?) {
    // Sets or clears the curve being dragged.
    state.value = curve
}

private fun writeDragIndex(state: MutableIntState, value: Int) {
    // Stores the index of the point being dragged.
    state.intValue = value
}

private fun writePressPosition(state: MutableState<Offset?>, offset: Offset?) {
    // Sets or clears the pending press position.
    state.value = offset
}

/**
 * Reads the current callback out of its State holder.
 */
private fun currentSliderCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Gives the workspace all the height left in the column below the header, then measures it for the
 * layout choice.
 */
@Composable
internal fun ColumnScope.CurveEditorColumnContent(
    vm: EditorViewModel,
    photoOnly: MutableState<Boolean>,
    toolState: SaveableStateHolder
) {
    // BoxWithConstraints exposes maxWidth and maxHeight to the layout choice.
    BoxWithConstraints(
        modifier = Modifier.weight(1f).fillMaxWidth()
    ) {
        CurveEditorBoxContent(vm, photoOnly, toolState)
    }
}

@Composable
internal fun BoxWithConstraintsScope.CurveEditorBoxContent(
    vm: EditorViewModel,
    photoOnly: MutableState<Boolean>,
    toolState: SaveableStateHolder
) {
    // Below 840dp the layout counts as narrow; a width no larger than the height counts as
    // portrait.
    val narrow = maxWidth < 840.dp
    val portrait = maxWidth <= maxHeight
    // Chooses one of three layouts: photo only, photo above controls for narrow portrait screens,
    // or photo beside controls for everything else.
    when {
        photoOnly.value -> {
            // Photo-only mode drops the controls, which also runs their cleanup effect.
            CurvePhotoPreview(vm, Modifier.fillMaxSize().padding(8.dp))
        }
        // Example: a maxHeight of 700dp gives a 301dp panel; 900dp is capped at 360dp, and 500dp
        // is raised to 284dp.
        narrow && portrait -> {
            // On narrow portrait layouts the photo takes the remaining space
            // above a curve panel of bounded height.
            val curvePanelHeight = (maxHeight * 0.43f).coerceIn(284.dp, 360.dp)
            // The photo takes all the height that the fixed-height panel below leaves free.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                CurvePhotoPreview(vm, Modifier.weight(1f).fillMaxWidth().padding(8.dp))
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                Surface(
                    modifier = Modifier
                        .height(curvePanelHeight)
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surfaceContainerLow
                ) {
                    // Builds the panel helper and renders it with the same "tools" key as the side
                    // layout.
                    PanelToolsPanel(toolState, vm, curvePanelHeight).invoke()
                }
            }
        }
        else -> {
            // The wide layout and narrow landscape screens put the controls beside the photo.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                CurvePhotoPreview(vm, Modifier.weight(1f).fillMaxHeight().padding(8.dp))
                // The side panel is 38% of the width, kept between 300dp and 380dp. Example:
                // 1200dp gives 456dp, which is capped at 380dp.
                Surface(
                    modifier = Modifier
                        .width((this@CurveEditorBoxContent.maxWidth * 0.38f).coerceIn(300.dp, 380.dp))
                        .fillMaxHeight(),
                    color = MaterialTheme.colorScheme.surfaceContainerLow
                ) {
                    // Passes the full workspace height so the plot can grow taller here.
                    WorkspaceToolsPanel(toolState, vm, this@CurveEditorBoxContent.maxHeight)
                }
            }
        }
    }
}

/**
 * Holds what the stacked layout needs and renders the controls under the "tools" key. Because the
 * side layout uses the same key and holder, channel, point and precise-mode choices carry over
 * when the layout changes.
 */
private class PanelToolsPanel(
    private val toolState: SaveableStateHolder,
    private val vm: EditorViewModel,
    private val panelHeight: Dp,
) {
    /**
     * Renders the controls under the shared key.
     */
    @Composable
    fun invoke() {
        toolState.SaveableStateProvider("tools") {
            // The plot height is the panel height minus 136dp, kept between 144dp and 224dp.
            // Example: a 300dp panel gives 164dp.
            CurveControls(
                model = vm,
                height = (panelHeight - 136.dp).coerceIn(144.dp, 224.dp),
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * Side-layout counterpart of PanelToolsPanel, using the same saved-state key.
 */
@Composable
private fun WorkspaceToolsPanel(
    toolState: SaveableStateHolder,
    vm: EditorViewModel,
    workspaceHeight: Dp,
) {
    toolState.SaveableStateProvider("tools") {
        // The plot height is the workspace height minus 132dp, kept between 132dp and 280dp.
        // Example: 800dp gives 668dp, which is capped at 280dp.
        CurveControls(
            model = vm,
            height = (workspaceHeight - 132.dp).coerceIn(132.dp, 280.dp),
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
