/*
 * Packages a request to open one project as a no-argument callback.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

private class OpenProjectRequest(
    private val ui: TableProjectUiState,
    private val controller: LightTableProjectsController,
    private val project: TableProjectSummary,
) : () -> Unit {
    override fun invoke() {
        // The open call is handed to ui.request with the controller, so it runs only if request
        // invokes the lambda.
        ui.request(controller) { controller.open(project) }
    }
}
