package com.seldetix.android.feature.editor

/** Batch export output: polls the export cancellation. */
internal class BatchExportOutputCheck(
    private val viewModel: EditorViewModel,
) : () -> Unit by viewModel::checkExportCancellation
