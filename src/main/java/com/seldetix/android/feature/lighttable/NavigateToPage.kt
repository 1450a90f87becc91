package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/**
 * フィルムストリップで選択されたときに呼ばれる、1 セルぶんの「その幅へ移る」アクション。
 */
private class NavigateToPage(
    private val index: Int,
    private val scope: CoroutineScope,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val pager: PagerState,
) : () -> Unit {
    override fun invoke() {
        // The target index is fixed when the instance is built, one instance per filmstrip cell,
        // and it shares the pager pages' zoom and pan state.
        standViewerNavigate(scope, zoom, pan, pager, index)
    }
}
