/*
 * Adapts dismiss, applied to one UI state and controller, into a plain no-argument callback.
 */
package com.seldetix.android.feature.lighttable

private class TableProjectPanelsDismiss(
    private val ui: TableProjectUiState,
    private val controller: LightTableProjectsController,
) : () -> Unit {
    override fun invoke() {
        dismiss(ui, controller)
    }
}
