/*
 * Renders the editor's parameter panel for the selected tab inside a clipped surface using the low
 * container color. EditorPanel can draw a header row with the tab label and a marker that appears
 * while the view model reports unsaved edits. A divider follows, then the tab's content. The
 * content is wrapped in the supplied SaveableStateHolder, keyed by the tab. EditorParameterContent
 * maps the tab to one of three parameter panels, and each panel gets the same view model.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seldetix.android.EditorTab
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.ui.panels.GradePanel
import com.seldetix.android.feature.editor.ui.panels.PrintPanel
import com.seldetix.android.feature.editor.ui.panels.ShootPanel
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Per-tab saved state lives in the caller-owned stateHolder rather than here. Passing showHeader
 * as false drops the whole header row but keeps the divider.
 */
@Composable
fun EditorPanel(
    vm: EditorViewModel,
    selectedTab: EditorTab,
    modifier: Modifier = Modifier,
    stateHolder: SaveableStateHolder,
    showHeader: Boolean = true,
    onSaveRecipe: () -> Unit,
) {
    Surface(
        modifier
            .fillMaxWidth()
            .clip(TheiaShapes.panel),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 0.dp,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (showHeader) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        selectedTab.label,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The weighted spacer takes all leftover width, which pushes the modified
                    // marker to the row's right edge.
                    Spacer(Modifier.weight(1f))
                    if (vm.dirty) {
                        Text(
                            "已修改",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            // Drawn whether or not the header is shown, with the outline variant color at 65%
            // opacity.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
            )
            // Keeps each tab's saveable state separately while switching tabs
            stateHolder.SaveableStateProvider(selectedTab) {
                EditorParameterContent(vm, selectedTab)
            }
        }
    }
}

@Composable
fun EditorParameterContent(vm: EditorViewModel, selectedTab: EditorTab) {
    when (selectedTab) {
        EditorTab.Shoot -> ShootPanel(vm)
        EditorTab.Print -> PrintPanel(vm)
        EditorTab.Grade -> GradePanel(vm)
        // Export and Gallery compose nothing here, so with either tab selected the panel shows
        // only the optional header and the divider.
        EditorTab.Export -> {}
        EditorTab.Gallery -> {}
    }
}
