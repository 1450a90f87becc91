package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.TableProjectSummary

/**
 * Re-reads the project from the store and throws "TABLE_CHANGED" if its revision no longer matches
 * the summary. runAction shows this as table_changed.
 */
internal fun LightTableProjectsController.readExpectedProject(summary: TableProjectSummary): LightTableProject =
    store().use { projectStore ->
        val project = projectStore.read(summary.id)
        check(project.revision == summary.revision) { "TABLE_CHANGED" }
        project
    }
