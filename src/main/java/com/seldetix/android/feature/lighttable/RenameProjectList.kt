/*
 * Returns the stored project summaries, with the store closed by use after listing.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

class RenameProjectList(
    private val controller: LightTableProjectsController,
    val invoke: suspend () -> List<TableProjectSummary> = {
        controller.store().use { it.list() }
    },
)
