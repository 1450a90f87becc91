/*
 * Fills one project's dropdown menu with two entries, rename and delete, each with a resource
 * label and its own click action object. Both actions take the same menu state, UI state, project
 * and controller. When clicked, an action writes the project into its own field of
 * TableProjectUiState.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

import com.seldetix.android.core.model.TableProjectSummary

/**
 * menuState is the flag both actions write false to, which is how a click closes the menu.
 */
private class ProjectMenuItems(
    private val menuState: MutableState<Boolean>,
    private val ui: TableProjectUiState,
    private val project: TableProjectSummary,
    private val controller: LightTableProjectsController,
) {
    /**
     * A ColumnScope receiver lets this be called inside a dropdown menu's content, which provides
     * that scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { RenameMenuLabel() },
            onClick = RenameMenuAction(
                ui = ui,
                project = project,
                controller = controller,
                menuState = menuState,
            ),
        )
        DropdownMenuItem(
            text = { DeleteMenuLabel() },
            onClick = DeleteMenuAction(
                ui = ui,
                project = project,
                controller = controller,
                menuState = menuState,
            ),
        )
    }
}

/**
 * Both labels come from string resources, so they follow the app's locale.
 */
@Composable
private fun RenameMenuLabel() = Text(stringResource(R.string.table_rename))

@Composable
private fun DeleteMenuLabel() = Text(stringResource(R.string.table_delete))

// Like the rename and delete items of the project list: close the menu, open the dialog, clear an
// earlier error.
private class RenameMenuAction(
    private val ui: TableProjectUiState,
    private val project: TableProjectSummary,
    private val controller: LightTableProjectsController,
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    // This writes only rename; deletion is left as it was.
    override fun invoke() { menuState.value = false; ui.rename = project; controller.dismissError() }
}

/**
 * This does the same three steps as RenameMenuAction but writes deletion instead of rename,
 * leaving rename untouched.
 */
private class DeleteMenuAction(
    private val ui: TableProjectUiState,
    private val project: TableProjectSummary,
    private val controller: LightTableProjectsController,
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { menuState.value = false; ui.deletion = project; controller.dismissError() }
}
