/*
 * Renders one pager page as a ViewerImage whose zoom, pan and info-toggle states are shared by all
 * pages, but zoom and pan are applied only to the current page. The page's distance from the
 * current scroll position, clamped to 0..1, drives a slight shrink and fade, so neighbouring pages
 * recede during a swipe. Gesture callbacks write back into the shared states, and detail loading
 * passes this page's photo key.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

/**
 * Pager に渡す 1 ページ分の作品表示。
 */
internal class PagerPageContent(
    private val pager: PagerState,
    private val photos: List<ViewingPhoto>,
    private val brightness: Float,
    private val magnifierOn: Boolean,
    private val zoom: MutableFloatState,
    private val showInfo: MutableState<Boolean>,
    private val onLoadDetail: (String) -> Unit,
    private val pan: MutableState<Offset>,
) {
    /** 1 ページ分の [ViewerImage] を表示する（拡大倍率は現在ページにのみ適用する）。 */
    @Composable
    @Suppress("UnusedParameter")
    operator fun invoke(pagerScope: PagerScope, pageIndex: Int) {
        // スワイプ中は隣接ページがフラクションに応じて縮小・減光する
        val distance = abs(pager.currentPage - pageIndex + pager.currentPageOffsetFraction).coerceIn(0f, 1f)
        ViewerImage(
            photo = photos[pageIndex],
            brightness = brightness,
            // 倍率は見ている 1 幅にだけ適用。別幅にまで持ち越さない
            magnified = magnifierOn && pageIndex == pager.currentPage,
            zoom = if (pageIndex == pager.currentPage) zoom.floatValue else 1f,
            pan = if (pageIndex == pager.currentPage) pan.value else Offset.Zero,
            onZoomChange = { value -> zoom.floatValue = value },
            onPanChange = { value -> pan.value = value },
            onToggleInfo = { showInfo.value = !showInfo.value },
            onLoadDetail = { onLoadDetail(photos[pageIndex].key) },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // With currentPage 2, an offset fraction of 0.3 and pageIndex 3, distance is
                    // |2 - 3 + 0.3| = 0.7, giving a scale of 1 - 0.0245 = 0.9755 and an alpha of
                    // 0.86. At distance 1 the limits are a scale of 0.965 and an alpha of 0.8.
                    val c = 0.035f * distance // 縮小率
                    scaleX = 1f - c
                    scaleY = 1f - c
                    alpha = 1f - 0.2f * distance
                },
        )
    }
}
