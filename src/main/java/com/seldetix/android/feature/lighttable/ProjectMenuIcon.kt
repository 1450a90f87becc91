/*
 * Draws the vertical three-dot icon for one project's actions menu.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldetix.android.R
import com.seldetix.android.core.model.TableProjectSummary

private class ProjectMenuIcon(
    private val project: TableProjectSummary,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = stringResource(R.string.table_project_actions, project.name),
        )
    }
}
