/*
 * Reads a project by the summary's id and returns it only while its revision still matches the
 * summary's.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.TableProjectSummary

class OpenProjectRead(
    private val controller: LightTableProjectsController,
    private val summary: TableProjectSummary,
    val invoke: suspend () -> LightTableProject = {
        controller.store().use { store ->
            val current = store.read(summary.id)
            // A stale summary fails here with TABLE_CHANGED, so no project is returned once its
            // revision has moved past the summary's.
            check(current.revision == summary.revision) { "TABLE_CHANGED" }
            current
        }
    },
)
