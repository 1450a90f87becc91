/*
 * Resolves each distinct source URI once, keeping a Result per URI so one failing source does not
 * abort the rest.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.local.EditStore

internal fun LightTableProjectsController.resolveSourceResults(
    sourceTables: List<TablePlacement>
): Map<String, Result<TableSource>> = sourceTables
    .distinctBy { it.source.uri }
    .associate { table ->
        table.source.uri to runCatching { EditStore.resolveTableSource(context, table.source) }
    }
