/*
 * Cleanup result for a Compose DisposableEffect: on disposal it detaches the observer from the
 * owner's lifecycle, then calls leave on the controller.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: SavedPhotosController,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        controller.leave()
    }
}
