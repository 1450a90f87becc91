package com.seldetix.android.feature.editor

/** Cancellation check passed to the table project export steps. */
internal fun EditorViewModel.tableProjectCancellation(): () -> Unit = { checkExportCancellation() }
