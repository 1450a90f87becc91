/*
 * Renames a project by saving its current scene under the new name, after checking that the stored
 * revision still equals the summary's.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.TableProjectSummary

class RenameSave(
    private val controller: LightTableProjectsController,
    private val summary: TableProjectSummary,
    private val name: String,
    val invoke: suspend () -> LightTableProject = {
        controller.store().use { store ->
            val current = store.read(summary.id)
            check(current.revision == summary.revision) { "TABLE_CHANGED" }
            // The freshly read project and its scene are saved, so only the name changes.
            store.save(current, name, current.scene)
        }
    },
)
