/*
 * Records one edit target's Uri and name with its snapshot before and, optionally, after an edit.
 */
package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditTransferNotice

data class EditTransferTarget(
    val uri: Uri,
    val name: String,
    val before: EditSnapshot,
    val expectedJson: String?,
    val after: EditSnapshot?,
    val notices: Set<EditTransferNotice> = emptySet(),
    val problem: String? = null,
    val paperName: String? = null
) {
    /**
     * False until after is set; otherwise it compares the two snapshots with equals.
     */
    val changed: Boolean get() = after != null && before != after
}
