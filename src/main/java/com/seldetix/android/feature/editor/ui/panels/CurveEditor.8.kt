package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.seldetix.android.core.color.ToneCurve

// Small helpers that write the curve editor's state holders and read a slider's
// callback from its state.

private fun setIntValueFirst(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntValueSecond(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCurveState(state: MutableState<ToneCurve>, curve: ToneCurve) {
    // The whole curve is replaced, and readers of this state see the new value.
    state.value = curve
}

private fun setIntValueThird(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setOffsetState(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

/**
 * Reads the state at call time, so the caller gets the callback held now rather than one captured
 * earlier.
 */
private fun currentSliderCallback(state: State<() -> Unit>): () -> Unit = state.value
