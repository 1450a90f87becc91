package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel

private class PanelToolsPanel(
    private val toolState: SaveableStateHolder,
    private val vm: EditorViewModel,
    private val panelHeight: Dp,
) {
    @Composable
    fun invoke() {
        // Uses the same "tools" key as the workspace panel, so with a shared holder both restore
        // one saved state.
        toolState.SaveableStateProvider("tools") {
            // Height is panel minus 136dp, clamped to 144–224dp: 300dp gives 164dp, 250dp gives
            // 144dp.
            CurveControls(
                vm = vm,
                maxHeight = (panelHeight - 136.dp).coerceIn(144.dp, 224.dp),
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}
