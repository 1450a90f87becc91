/*
 * Lists project summaries from a freshly opened store, closing the store after listing.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary
import com.seldetix.android.data.library.LightTableProjectStore

internal fun LightTableProjectsController.loadProjectSummaries(): List<TableProjectSummary> =
    store().use { it.list() }
