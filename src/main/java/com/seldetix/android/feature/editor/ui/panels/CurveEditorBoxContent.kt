package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Picks one of three layouts from the available size: the photo alone, the photo above a curve
 * panel, or the photo beside one. photoOnly overrides both size checks.
 */
@Composable
internal fun BoxWithConstraintsScope.CurveEditorBoxContent(
    vm: EditorViewModel,
    photoOnly: MutableState<Boolean>,
    toolState: SaveableStateHolder
) {
    val narrow = maxWidth < 840.dp
    // A square area counts as portrait. Only narrow and portrait together stack the panels
    // vertically, so a narrow landscape area still gets the side-by-side row.
    val portrait = maxWidth <= maxHeight
    when {
        photoOnly.value -> {
            CurvePhotoPreview(vm, Modifier.fillMaxSize().padding(8.dp))
        }
        narrow && portrait -> {
            // On narrow portrait layouts the photo takes the remaining space
            // above a curve panel of bounded height.
            val curvePanelHeight = (maxHeight * 0.43f).coerceIn(284.dp, 360.dp)
            // For example, 800dp tall gives a 344dp panel, and 500dp tall gives 215dp, which is
            // raised to 284dp.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the photo whatever height the fixed-height panel and divider
                // leave.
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
                    CurveEditorSurfaceContent(toolState, vm, curvePanelHeight)
                }
            }
        }
        else -> {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                CurvePhotoPreview(vm, Modifier.weight(1f).fillMaxHeight().padding(8.dp))
                Surface(
                    modifier = Modifier
                        .width((maxWidth * 0.38f).coerceIn(300.dp, 380.dp))
                        .fillMaxHeight(),
                    color = MaterialTheme.colorScheme.surfaceContainerLow
                ) {
                    CurveEditorRowSurfaceContent(toolState, vm, maxHeight)
                }
            }
        }
    }
}
