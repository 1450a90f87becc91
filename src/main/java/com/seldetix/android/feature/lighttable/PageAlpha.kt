/*
 * Graphics-layer block keyed by a page index and the current page; for example, index 2 with
 * currentPage 3 draws at 0.55 alpha.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * ページ不透明度の写像。
 */
internal class PageAlpha(
    private val index: Int,
    private val currentPage: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // 現在ページは完全不透明、それ以外は淡色
        graphicsLayer.alpha = if (index == currentPage) 1f else 0.55f
    }
}
