/*
 * Shows the photo selection bar only while a selection is active and wires its two add actions to
 * the caller's callbacks. Each action parses the selected items' uri strings into Uri values,
 * passes them on, then clears the selection.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import androidx.compose.runtime.Composable
import com.seldetix.android.core.model.TableProjectSummary

@Composable
internal fun SelectionActions(
    selection: PhotoSelectionController,
    controller: SavedPhotosController,
    canAct: Boolean,
    projects: List<TableProjectSummary>,
    onAddToViewing: (List<Uri>) -> Unit,
    onAddToProject: (List<Uri>, TableProjectSummary) -> Unit,
) {
    // Nothing is composed without an active selection, so callers can place this unconditionally.
    if (selection.active) {
        // Filter and matching count come from the controller, while enabled follows the caller's
        // canAct.
        PhotoSelectionBar(
            selection = selection,
            filter = controller.filter,
            count = controller.matchingCount,
            enabled = canAct,
            albums = controller.organization.albums,
            projects = projects,
            onAddToViewing = {
                onAddToViewing(selection.selected.values.map { Uri.parse(it.uri) })
                selection.clear()
            },
            onAddToProject = { project ->
                onAddToProject(selection.selected.values.map { Uri.parse(it.uri) }, project)
                selection.clear()
            },
        )
    }
}
