package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.DropdownMenu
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
    @Composable
    operator fun invoke() {
        // The menu's visibility is held entirely in showMoreMenu; dismissing it clears the flag,
        // so the top bar's onOpenMore can open it again.
        DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = { showMoreMenu.value = false }) {
            // showMoreMenu is passed down as well, so the items can close the menu themselves.
            EditorScreenMoreMenuItems(
                addToStage, pickImages, vm, photoTrayVisible, editToolsMode,
                aboutVisible, showMoreMenu,
            )
        }
    }
}
