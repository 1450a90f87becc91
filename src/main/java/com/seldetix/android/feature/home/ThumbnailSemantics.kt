package com.seldetix.android.feature.home

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

import com.seldetix.android.ui.components.SourcePhotoInfo

// Semantics of a session photo thumbnail: its 1-based position, whether it
// is the one being edited, and the photo's detail text.
class ThumbnailSemantics(
    private val index: Int,
    private val current: Boolean,
    private val identity: SourcePhotoInfo,
) : ((SemanticsPropertyReceiver) -> Unit) {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Shift the 0-based index so the first photo is announced as 1.
        semantics.contentDescription = "编辑会话照片 ${index + 1}"
        semantics.selected = current
        // The current photo keeps its detail text but gets the editing label in front of it.
        semantics.stateDescription = if (current) "编辑中 · ${identity.detail}" else identity.detail
    }
}
