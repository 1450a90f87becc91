package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditTemplate

data class EditTransferPreview(
    val template: EditTemplate,
    val targets: List<EditTransferTarget>,
) {
    /**
     * Recomputed on every access.
     */
    val changes get() = targets.filter { it.changed }

    /** Each target's paper after the transfer, where the preview found one. */
    val paperValues: Map<Uri, String> get() = targets.mapNotNull { t -> t.paperName?.let { t.uri to it } }.toMap()

    fun notices(uri: Uri) = targets.firstOrNull { it.uri == uri }?.notices.orEmpty()

    /** True when the transfer leaves this target's edit as it is. */
    fun unchanged(uri: Uri) = targets.firstOrNull { it.uri == uri }?.let { it.after == it.before } == true
}
