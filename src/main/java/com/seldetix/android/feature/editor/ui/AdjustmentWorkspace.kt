/*
 * Splits the editor screen into an image preview and a resizable adjustment panel, with a separate
 * full-screen preview that keeps a header and caption. AdjustmentWorkspace holds the panel's
 * saveable state: collapsed flag, height fraction and the last mode seen. It derives a clamped
 * panel height and passes the state objects and a drag handler to AdjustmentWorkspaceContent. The
 * preview takes whatever height the panel leaves, with comparison and full-screen buttons
 * overlaid. Both layouts share the comparison toggle, which only reports taps, so the caller owns
 * the comparing flag.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.R
import com.seldetix.android.ui.theme.TheiaShapes

/** Fixed control workspace: preview owns the upper area and is never inside a scroll container. */
@Composable
internal fun AdjustmentWorkspace(
    mode: String,
    fileName: String,
    comparing: Boolean,
    canCompare: Boolean,
    onCompare: () -> Unit,
    onFullScreen: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    preview: @Composable (Modifier) -> Unit,
    controls: @Composable () -> Unit,
) {
    // The State objects, not just their values, go to AdjustmentWorkspaceContent so it can read
    // and write collapse and size directly; rememberSaveable keeps both across configuration
    // changes.
    val controlsCollapsedState = rememberSaveable { mutableStateOf(false) }
    var controlsCollapsed by controlsCollapsedState
    val panelFractionState = rememberSaveable { mutableFloatStateOf(0.50f) }
    var panelFraction by panelFractionState
    // lastMode is saved too, so after recreation the effect sees lastMode equal to mode and keeps
    // a collapsed panel collapsed. Only a real mode switch reopens it.
    var lastMode by rememberSaveable { mutableStateOf(mode) }
    // Created here rather than in the content so saved control state outlives recompositions of
    // the panel body.
    val controlStateHolder = rememberSaveableStateHolder()
    LaunchedEffect(mode) {
        if (lastMode != mode) {
            controlsCollapsed = false
            lastMode = mode
        }
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Floored at 1 px because the drag handler divides by this value.
        val maxPanelHeight = with(density) { maxHeight.toPx() }.coerceAtLeast(1f)
        // With maxHeight 600dp the minimums are 192dp for the preview and 240dp for the panel,
        // giving a panel range of 240–408dp. With 400dp they shrink to 140dp and 200dp, giving
        // 200–260dp.
        val minPreviewHeight = minOf(192.dp, maxHeight * 0.35f)
        // The panel minimum is at most 50% and the upper bound is at least 65% of maxHeight, so
        // the coerceIn range below is never inverted.
        val minPanelHeight = minOf(240.dp, maxHeight * 0.50f)
        // While the keyboard is showing, the panel is given the full height instead of the dragged
        // fraction.
        val imeVisible = WindowInsets.ime.getBottom(density) > 0
        val panelHeight = if (imeVisible) maxHeight else (maxHeight * panelFraction).coerceIn(minPanelHeight, maxHeight - minPreviewHeight)
        val headerHeight = 56.dp
        // Dragging down gives a positive delta and shrinks the panel. At 1000 px, dragging up 100
        // px moves the fraction from 0.50 to 0.60, clamped to 0.30–0.72. Any drag also
        // un-collapses the panel.
        val resizeState = rememberDraggableState { delta ->
            controlsCollapsed = false
            panelFraction = (panelFraction - delta / maxPanelHeight).coerceIn(0.30f, 0.72f)
        }
        Column(Modifier.fillMaxSize()) {
            // The weight gives the preview all height not taken by the panel Surface below.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                preview(Modifier.fillMaxSize())
                // The buttons are overlaid in the preview's top-end corner on a translucent
                // backdrop so the image stays visible behind them.
                Row(
                    Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .background(MaterialTheme.colorScheme.background.copy(alpha = 0.85f), TheiaShapes.control),
                    verticalAlignment = Alignment.Top,
                ) { PreviewComparisonButton(comparing, canCompare, onCompare); IconButton(onClick = onFullScreen, modifier = Modifier.size(48.dp)) { FullscreenIcon() } }
            }
            Surface(Modifier.fillMaxWidth(), shape = TheiaShapes.sheet, color = MaterialTheme.colorScheme.surfaceContainerLow, tonalElevation = 0.dp) {
                // Arguments are positional, so their order must match AdjustmentWorkspaceContent's
                // parameter list.
                AdjustmentWorkspaceContent(
                    headerHeight,
                    controlStateHolder,
                    mode,
                    controlsCollapsedState,
                    resizeState,
                    panelFractionState,
                    onDone,
                    panelHeight,
                    controls,
                )
            }
        }
    }
}

/** Minimal immersive full-screen preview. */
@Composable
internal fun AdjustmentFullscreen(mode: String, fileName: String, comparing: Boolean, canCompare: Boolean, onCompare: () -> Unit, onClose: () -> Unit, preview: @Composable (Modifier) -> Unit) {
    // Insets are applied to the Column so the background colour still fills the whole screen.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The file name takes the remaining width and is ellipsized to one line, keeping the
            // close and compare buttons in place.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) { CloseIcon() }
                Text(fileName, Modifier.weight(1f).padding(horizontal = 8.dp), fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                PreviewComparisonButton(comparing, canCompare, onCompare)
            }
            // The preview takes all height between the header row and the caption.
            preview(Modifier.weight(1f).fillMaxWidth().semantics { contentDescription = "全屏照片预览" })
            Text("$mode · 原片始终保留", Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 12.dp, vertical = 8.dp).semantics { contentDescription = "全屏预览说明" }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * The new checked value is ignored and onCompare is called on every tap; checked only reflects the
 * caller's comparing flag. The button is disabled when canCompare is false, and the icon is tinted
 * primary while comparing.
 */
@Composable
private fun PreviewComparisonButton(comparing: Boolean, canCompare: Boolean, onCompare: () -> Unit) {
    IconToggleButton(checked = comparing, onCheckedChange = { onCompare() }, modifier = Modifier.size(48.dp), enabled = canCompare) { Icon(painterResource(R.drawable.ic_darkroom_columns_2), if (comparing) "关闭前后对比" else "前后对比", Modifier.size(20.dp), tint = if (comparing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) }
}

/**
 * The 20dp icon sits inside a 48dp IconButton, keeping the touch target large.
 */
@Composable
private fun FullscreenIcon() {
    Icon(Icons.Rounded.Fullscreen, "全屏预览", Modifier.size(20.dp))
}

/**
 * Used by the close button in the full-screen header.
 */
@Composable
private fun CloseIcon() {
    Icon(Icons.Rounded.Close, "关闭全屏预览", Modifier.size(20.dp))
}
