/*
 * Cleanup result for a DisposableEffect around the curve controls, run when that effect leaves
 * composition or its keys change.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import com.seldetix.android.feature.editor.EditorViewModel

@OptIn(ExperimentalComposeUiApi::class)
private class CurveControlsDisposable(
    private val dragOwnership: RequestDisallowInterceptTouchEvent,
    private val vm: EditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Passing false lets parent layouts intercept touch events again before the view model's
        // curve edit is finished.
        dragOwnership(false)
        vm.finishCurveEdit(true)
    }
}
