/*
 * Lists project summaries from a store that use closes once the list is read.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

class DeleteProjectList(
    private val controller: LightTableProjectsController,
    val invoke: suspend () -> List<TableProjectSummary> = {
        controller.store().use { it.list() }
    },
)
