package com.seldetix.android.feature.editor

/** Native result encode: polls the export cancellation. */
internal class EncodeNativeCheck2(
    private val viewModel: EditorViewModel,
) : () -> Unit by viewModel::checkExportCancellation
