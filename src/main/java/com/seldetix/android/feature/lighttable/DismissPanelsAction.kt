/*
 * Packages the file-level dismiss call with a fixed UI state and controller as a no-argument
 * callback.
 */
package com.seldetix.android.feature.lighttable

private class DismissPanelsAction(
    private val ui: TableProjectUiState,
    private val controller: LightTableProjectsController,
) : () -> Unit {
    override fun invoke() = dismiss(ui, controller)
}
