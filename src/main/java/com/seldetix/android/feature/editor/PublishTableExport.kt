package com.seldetix.android.feature.editor

import com.seldetix.android.data.export.TableExportSession

/**
 * Returns what publish returns; the flags change only inside its commit callback.
 */
internal suspend fun EditorViewModel.publishTableExport(session: TableExportSession): String {
    return session.publish {
        // Invoked by `publish` once the commit is done: mark the commit as
        // completed and drop any pending stop request.
        isExportCommitCompleted = true
        exportCancelRequested = false
    }
}
