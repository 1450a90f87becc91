/*
 * Fetches the current project summaries, opening a store for the call and closing it afterwards.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

class RefreshProjectList(
    private val controller: LightTableProjectsController,
    val invoke: suspend () -> List<TableProjectSummary> = {
        controller.store().use { it.list() }
    },
)
