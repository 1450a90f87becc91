package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.DisposableEffectResult

import com.seldetix.android.feature.editor.EditorViewModel

private class MixerSliderDisposable(
    private val vm: EditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // On disposal the mixer edit is finished with `true`, like an interrupted gesture.
        vm.finishMixerEdit(true)
    }
}
