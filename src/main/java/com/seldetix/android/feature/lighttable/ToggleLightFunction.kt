/*
 * Callback forwarding each call to the canvas state's light toggle.
 */
package com.seldetix.android.feature.lighttable

internal class ToggleLightFunction(
    private val canvasState: FilmCanvasState
) : () -> Unit {
    override fun invoke() = canvasState.toggleLight()
}
