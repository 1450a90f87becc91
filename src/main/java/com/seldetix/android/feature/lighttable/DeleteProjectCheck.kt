/*
 * Deletes a project only if its stored revision still equals the revision in the summary it was
 * chosen from.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

class DeleteProjectCheck(
    private val controller: LightTableProjectsController,
    private val summary: TableProjectSummary,
    val invoke: suspend () -> Unit = {
        controller.store().use { store ->
            val current = store.read(summary.id)
            // On a mismatch this throws IllegalStateException with TABLE_CHANGED, and nothing is
            // deleted.
            check(current.revision == summary.revision) { "TABLE_CHANGED" }
            store.delete(current)
        }
    },
)
