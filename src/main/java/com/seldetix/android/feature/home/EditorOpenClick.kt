package com.seldetix.android.feature.home

import com.seldetix.android.feature.editor.EditorViewModel

// Click on a session thumbnail: makes that photo the current one, then opens the editor.
class EditorOpenClick(
    private val index: Int,
    private val vm: EditorViewModel,
    private val onOpenEditor: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.selectPhoto(index)
        onOpenEditor()
    }
}
