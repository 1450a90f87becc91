package com.seldetix.android.feature.editor.ui

import com.seldetix.android.feature.editor.EditorViewModel

/** Selects the photo at [index] unless it is already selected. */
internal class PhotoStageSelectAction(private val vm: EditorViewModel, private val index: Int, private val selected: Boolean) : () -> Unit {
    /**
     * selected is fixed at construction, so it reflects the state when this action was created.
     */
    override fun invoke() {
        if (!selected) vm.selectPhoto(index)
    }
}
