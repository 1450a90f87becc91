/*
 * Sets accessibility semantics for one stage thumbnail: a position label and a state that says
 * whether it is the current photo.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class PhotoStageThumbnailSemantics(
    private val index: Int,
    private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The index is zero-based, so index 0 is announced as photo 1.
        semantics.contentDescription = "展示台照片 ${index + 1}"
        semantics.stateDescription = if (selected) "当前照片" else "未选中"
    }
}
