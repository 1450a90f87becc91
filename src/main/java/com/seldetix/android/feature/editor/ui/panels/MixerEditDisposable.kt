package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.DisposableEffectResult

import com.seldetix.android.feature.editor.EditorViewModel

private class MixerEditDisposable(
    private val vm: EditorViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving composition finishes the mixer edit with `true`, as an interrupted drag does.
        vm.finishMixerEdit(true)
    }
}
