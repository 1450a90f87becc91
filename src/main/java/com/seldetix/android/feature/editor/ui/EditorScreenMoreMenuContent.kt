/*
 * Builds the editor's overflow dropdown and its entries. Visibility is bound entirely to the
 * shared showMoreMenu flag: the menu opens when it is true, and both dismissal and every entry set
 * it back to false. Each entry then hands its action to the caller by setting another shared
 * holder, or by launching the image picker.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Overflow dropdown of the editor top bar. It is shown while [showMoreMenu] is set
 * and clears it when dismissed.
 */
internal class EditorScreenMoreMenuContent(
    private val showMoreMenu: MutableState<Boolean>,
    private val addToStage: MutableState<Boolean>,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val vm: EditorViewModel,
    private val photoTrayVisible: MutableState<Boolean>,
    private val editToolsMode: MutableState<String?>,
    private val aboutVisible: MutableState<Boolean>,
) {
    /**
     * Invoked as `instance()` from the top bar's menu slot, with the holders passed through
     * unchanged.
     */
    @Composable
    operator fun invoke() {
        DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = { showMoreMenu.value = false }) {
            EditorScreenMoreMenuItems(
                addToStage, pickImages, vm, photoTrayVisible, editToolsMode,
                aboutVisible, showMoreMenu,
            )
        }
    }
}

/** The overflow items: add photos, the photo tray, edit presets, copy edits and About. Each closes the menu. */
@Composable
internal fun EditorScreenMoreMenuItems(
    addToStage: MutableState<Boolean>,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    vm: EditorViewModel,
    photoTrayVisible: MutableState<Boolean>,
    editToolsMode: MutableState<String?>,
    aboutVisible: MutableState<Boolean>,
    showMoreMenu: MutableState<Boolean>,
) {
    // This is the same idle test the top bar uses for its actions. Only "add photos" is gated by
    // it; the other entries ignore busy and export state.
    val idle = !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // Closes the menu first, then marks the next picker result for the stage before launching an
    // image-only picker.
    DropdownMenuItem(text = { Text("添加照片") }, enabled = idle, onClick = {
        showMoreMenu.value = false
        addToStage.value = true
        pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    })
    DropdownMenuItem(text = { Text("展示台") }, onClick = { showMoreMenu.value = false; photoTrayVisible.value = true })
    // The literal mode strings "presets" and "copy" must match whatever code reads editToolsMode.
    // Both entries stay disabled until a photo is loaded.
    DropdownMenuItem(text = { Text("编辑预设") }, enabled = vm.hasPhoto, onClick = { showMoreMenu.value = false; editToolsMode.value = "presets" })
    DropdownMenuItem(text = { Text("复制编辑") }, enabled = vm.hasPhoto, onClick = { showMoreMenu.value = false; editToolsMode.value = "copy" })
    // Always enabled, whatever the photo and export state.
    DropdownMenuItem(text = { Text("关于") }, onClick = { showMoreMenu.value = false; aboutVisible.value = true })
}
