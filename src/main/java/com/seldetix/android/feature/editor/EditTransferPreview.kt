package com.seldetix.android.feature.editor

import com.seldetix.android.core.model.EditTemplate

data class EditTransferPreview(
    val template: EditTemplate,
    val targets: List<EditTransferTarget>,
) {
    /**
     * Recomputed on every access.
     */
    val changes get() = targets.filter { it.changed }
}
