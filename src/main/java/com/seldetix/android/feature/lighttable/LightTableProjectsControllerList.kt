/*
 * Opens the project store, lists project summaries, then closes it.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TableProjectSummary

internal fun LightTableProjectsController.listProjects(): List<TableProjectSummary> = store().use { it.list() }
