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

@Composable
private fun WorkspaceToolsPanel(
    toolState: SaveableStateHolder,
    vm: EditorViewModel,
    workspaceHeight: Dp,
) {
    // The "tools" key restores CurveControls' saved state, such as scroll position, when it
    // re-enters composition under this holder.
    toolState.SaveableStateProvider("tools") {
        // Height is workspace minus 132dp, clamped to 132–280dp: 400dp gives 268dp, 200dp gives
        // 132dp.
        CurveControls(
            vm = vm,
            maxHeight = (workspaceHeight - 132.dp).coerceIn(132.dp, 280.dp),
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
