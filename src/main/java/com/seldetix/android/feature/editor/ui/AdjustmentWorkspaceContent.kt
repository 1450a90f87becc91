/*
 * Lays out the bottom editing workspace: a divider, then a handle row with a collapse toggle, a
 * vertical drag strip and a done button, then the caller's controls in a fixed-height panel unless
 * collapsed. Collapsed state and panel fraction are state objects owned by the caller, so the
 * toggle, its label and the accessibility progress action all read and write the same values and
 * recompose together. Drag gestures go to the caller's DraggableState; this code only attaches it
 * to the strip. Panel state is saved per mode key.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * panelHeight is used as given and panelFraction is only touched by the accessibility action, so
 * turning the fraction into a height is left to the caller.
 */
@Composable
internal fun AdjustmentWorkspaceContent(
    handleHeight: Dp,
    scrollStates: SaveableStateHolder,
    mode: String,
    controlsCollapsed: MutableState<Boolean>,
    dragState: DraggableState,
    panelFraction: MutableFloatState,
    onDone: () -> Unit,
    panelHeight: Dp,
    controls: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
        )
        Row(
            modifier = Modifier.fillMaxWidth().height(handleHeight).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Flips the shared flag; ControlsToggleLabel reads the same state, so its text changes
            // on the next recomposition.
            TextButton(
                onClick = {
                    val nextCollapsed = controlsCollapsed.value.not()
                    controlsCollapsed.value = nextCollapsed
                },
            ) { ControlsToggleLabel(controlsCollapsed) }
            // Drag handle resizing the preview/controls split; also adjustable as a progress value for accessibility.
            Box(
                modifier = Modifier.weight(1f).height(48.dp)
                    .draggable(state = dragState, orientation = Orientation.Vertical)
                    .semantics {
                        contentDescription = "调整预览大小"
                        stateDescription = "上下拖动调整照片与参数的空间"
                        progressBarRangeInfo = ProgressBarRangeInfo(panelFraction.floatValue, 0.30f..0.72f)
                        // An accessibility request first expands the controls, then clamps the
                        // value, so 0.9 stores 0.72 and 0.1 stores 0.30; returning true reports
                        // the action as handled.
                        setProgress { value ->
                            controlsCollapsed.value = false
                            panelFraction.floatValue = value.coerceIn(0.30f, 0.72f)
                            true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Small rounded bar drawn centred in the strip as the visible grip.
                Box(
                    modifier = Modifier.size(width = 36.dp, height = 4.dp)
                        .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp)),
                )
            }
            // onDone is called directly; the collapsed flag and fraction are left as they are.
            TextButton(
                onClick = onDone,
                modifier = Modifier.semantics { contentDescription = "返回大图预览" },
            ) { Text("完成") }
        }
        // While collapsed the panel leaves composition entirely; the saveable provider below keeps
        // its saved state so expanding restores it.
        if (controlsCollapsed.value.not()) {
            // Keyed by mode, so each distinct mode string keeps its own saved state and switching
            // modes restores that mode's position.
            scrollStates.SaveableStateProvider(key = mode) {
                AdjustmentWorkspacePanel(panelHeight, handleHeight, controls)
            }
        }
    }
}

/**
 * Chooses one label while collapsed and the other while expanded, always from the same flag the
 * toggle writes.
 */
@Composable
private fun ControlsToggleLabel(controlsCollapsed: MutableState<Boolean>) {
    Text(
        text = if (controlsCollapsed.value) "展开" else "收起",
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun AdjustmentWorkspacePanel(
    panelHeight: Dp,
    handleHeight: Dp,
    controls: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Gives the controls exactly panelHeight, whatever size they would take themselves, and
        // pins them to the top centre.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(panelHeight)
                .padding(bottom = 0.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caller content is composed inside this bounded box, so it must scroll or fit within
            // panelHeight.
            controls()
        }
    }
}
