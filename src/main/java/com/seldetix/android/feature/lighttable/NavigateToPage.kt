/*
 * Wraps a filmstrip cell's jump into a no-argument callback. Invoking it resets the shared zoom
 * and pan states, then launches an animated pager scroll to the stored index on the given scope.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * フィルムストリップで選択されたときに呼ばれる、1 セルぶんの「その幅へ移る」アクション。
 */
internal class NavigateToPage(
    private val index: Int,
    private val scope: CoroutineScope,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val pager: PagerState,
) : () -> Unit {
    override fun invoke() {
        standViewerNavigate(scope, zoom, pan, pager, index)
    }
}

// Leaving a page drops its magnification, so the next page opens whole.
internal fun standViewerNavigate(
    scope: CoroutineScope,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    pager: PagerState,
    index: Int,
) {
    // Zoom and pan are reset before the scroll is launched, so the old magnification is already
    // gone during the animation.
    zoom.floatValue = 1f
    pan.value = Offset.Zero
    scope.launch { pager.animateScrollToPage(index) }
}
