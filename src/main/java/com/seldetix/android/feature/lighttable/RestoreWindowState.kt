/*
 * Disposal result for a Compose DisposableEffect: when the effect leaves, dispose writes back each
 * saved value that is non-null and leaves the rest of the window untouched.
 */
package com.seldetix.android.feature.lighttable

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Puts back the window brightness and system bar appearance saved before the stand was shown.
internal class RestoreWindowState(
    private val window: Window?,
    private val oldBrightness: Float?,
    private val oldStatus: Boolean?,
    private val oldNavigation: Boolean?,
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && oldBrightness != null) {
            val attrs = window.attributes
            attrs.screenBrightness = oldBrightness
            // The attributes must be assigned back to the window for the brightness change to take
            // effect.
            window.attributes = attrs
        }
        oldStatus?.let { controller?.isAppearanceLightStatusBars = it }
        oldNavigation?.let { controller?.isAppearanceLightNavigationBars = it }
    }
}
