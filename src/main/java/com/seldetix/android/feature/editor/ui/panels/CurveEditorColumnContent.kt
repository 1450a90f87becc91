package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

import com.seldetix.android.feature.editor.EditorViewModel

@Composable
internal fun ColumnScope.CurveEditorColumnContent(
    vm: EditorViewModel,
    photoOnly: MutableState<Boolean>,
    toolState: SaveableStateHolder
) {
    // weight(1f) takes the column's leftover height, and BoxWithConstraints exposes that space as
    // the maxWidth and maxHeight the layout choice reads.
    BoxWithConstraints(
        modifier = Modifier.weight(1f).fillMaxWidth()
    ) {
        CurveEditorBoxContent(vm, photoOnly, toolState)
    }
}
