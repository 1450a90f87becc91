package com.seldetix.android.feature.editor

/** Cancellation check handed to the export publisher. */
private fun EditorViewModel.exportPublisher(): () -> Unit = { checkExportCancellation() }
