/*
 * Chooses the caption for the editor's page button from the current page name, defaulting to an
 * apply label that shows the pending change count.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.feature.editor.EditTransferPreview

@Composable
private fun RowScope.EditPageLabel(
    pageState: MutableState<String>,
    previewState: MutableState<EditTransferPreview?>
) {
    Text(
        when (pageState.value) {
            "groups" -> stringResource(R.string.edit_continue_targets)
            "presets" -> stringResource(R.string.edit_save_current)
            "save", "rename" -> stringResource(R.string.edit_save)
            else -> stringResource(R.string.edit_apply_count, previewState.value?.changes?.size ?: 0)
        }
    )
}
