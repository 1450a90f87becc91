/*
 * Disposal hook that ends any photo drag uncommitted and then calls finishJoin.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.runtime.DisposableEffectResult

private class PhotoWallJoinCleanup(private val state: FilmCanvasState) : DisposableEffectResult {
    override fun dispose() {
        state.endDrag(false)
        state.finishJoin()
    }
}
