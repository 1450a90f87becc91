/*
 * Assigns the given params to the view model's params property, replacing its current value.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditorParams

internal suspend fun EditorViewModel.batchExportRestoreParams(params: EditorParams) {
    this.params = params
}
