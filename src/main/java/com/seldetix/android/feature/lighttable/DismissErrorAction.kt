/*
 * Wraps the controller's dismissError call as a no-argument function, usable as a click handler.
 */
package com.seldetix.android.feature.lighttable

private class DismissErrorAction(
    private val controller: LightTableProjectsController,
) : () -> Unit {
    override fun invoke() = controller.dismissError()
}
