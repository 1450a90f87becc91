package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.DisposableEffectResult
import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Leaving composition ends any open wheel edit with true, as an interrupted drag does.
 */
class WheelEditDisposer(private val vm: EditorViewModel) : DisposableEffectResult { override fun dispose() = vm.finishWheelEdit(true) }
