/*
 * Exposes state.toggleLight() as a plain () -> Unit callback object.
 */
package com.seldetix.android.feature.lighttable

internal class ToggleLightCallback(
    private val state: FilmCanvasState,
) : () -> Unit {
    override fun invoke() {
        state.toggleLight()
    }
}
