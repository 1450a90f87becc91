/*
 * Carries possibly null edit parameters plus transfer notices and an optional problem.
 */
package com.seldetix.android.core.model

data class EditApplication(
    val params: EditorParams?,
    val notices: Set<EditTransferNotice> = emptySet(),
    val problem: EditTransferProblem? = null,
)
