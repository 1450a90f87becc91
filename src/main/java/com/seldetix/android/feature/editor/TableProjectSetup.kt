/*
 * Prepares a table export session into the caller's slot. The progress label gets current + 1 and
 * total, so index 0 of 5 shows 1 and 5.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.R
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.data.export.TableExportSession
import kotlin.jvm.internal.Ref

internal fun EditorViewModel.tableProjectSetup(
    session: Ref.ObjectRef<TableExportSession?>,
    request: TableExportRequest,
) {
    session.element = TableExportSession.prepare(
        app,
        request,
        tableProjectCancellation(),
    ) { current, total ->
        renderStage = app.getString(R.string.table_output_checking, current + 1, total)
    }
}
