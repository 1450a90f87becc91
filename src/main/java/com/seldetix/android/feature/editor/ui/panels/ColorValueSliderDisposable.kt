package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.DisposableEffectResult
import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Disposable effect result for color value sliders.
 * Finishes the color edit when the effect is disposed.
 */
class ColorValueSliderDisposable(
    private val vm: EditorViewModel
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        vm.finishColorEdit(true)
    }
}
