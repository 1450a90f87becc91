/*
 * Packages dismiss with a fixed UI state and controller as a callback; it behaves the same as
 * DismissPanelsAction.
 */
package com.seldetix.android.feature.lighttable

private class DismissPanelsActionB(
    private val ui: TableProjectUiState,
    private val controller: LightTableProjectsController,
) : () -> Unit {
    override fun invoke() =
        dismiss(ui, controller)
}
