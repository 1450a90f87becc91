/*
 * Draws the editor's top bar and, below it, the photo strip, choosing what to show from view-model
 * flags and the current tab. The constructor takes fixed values plus shared MutableState holders.
 * Button callbacks only flip those holders or call view-model methods, so the caller reacts by
 * watching the same state. The overflow menu is built by EditorScreenMoreMenuContent, which
 * receives the same holders and picker launcher, so adding photos from the menu or from the strip
 * sets the same flags.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.seldetix.android.EditorTab
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.DarkroomTopBar

/**
 * Editor top bar with its overflow menu, followed by the photo strip. Nothing is shown
 * while cropping or on the gallery tab; the strip is also hidden while the keyboard is
 * open, on the export tab, or when there are no photos.
 */
internal class EditorScreenDarkroomContent(
    private val vm: EditorViewModel,
    private val selectedTab: MutableState<EditorTab>,
    private val fullParameters: Boolean,
    private val previousTab: MutableState<EditorTab>,
    private val showAllShootControls: MutableState<Boolean>,
    private val onBackHome: () -> Unit,
    private val comparing: MutableState<Boolean>,
    private val keyboardVisible: Boolean,
    private val addToStage: MutableState<Boolean>,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val photoTrayVisible: MutableState<Boolean>,
    private val smartDevelopVisible: MutableState<Boolean>,
    private val showMoreMenu: MutableState<Boolean>,
    private val exportHelpVisible: MutableState<Boolean>,
    private val editToolsMode: MutableState<String?>,
    private val aboutVisible: MutableState<Boolean>,
) {
    /**
     * Called as `instance()` so the class is used like a composable function. Plain constructor
     * values such as fullParameters and keyboardVisible only change when a new instance is built.
     */
    @Composable
    operator fun invoke() {
        // Returning here emits nothing at all. Crop mode takes priority over every tab, including
        // Export.
        if (vm.isCropping || selectedTab.value == EditorTab.Gallery) return
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The Export tab always wins. In the reduced layout the title is the second value of
            // the photoInfo pair keyed by the file-name label, falling back to a fixed title when
            // there is no such pair. For example, tab Shoot, fullParameters false and a pair
            // ("文件名", "a.jpg") give "a.jpg".
            val subtitle = when {
                selectedTab.value == EditorTab.Export -> "导出照片"
                !fullParameters -> vm.photoInfo.find { it.first == "文件名" }?.second ?: "Theia"
                else -> "暗房调整"
            }
            // Actions are hidden while the view model is busy or either kind of export is running.
            // Compare also needs both the source and the rendered bitmap to exist.
            DarkroomTopBar(
                title = subtitle,
                fullParameters = fullParameters,
                exportMode = selectedTab.value == EditorTab.Export,
                canShowActions = !vm.busy && !vm.isExporting && !vm.isBatchExporting,
                canUndo = vm.canUndo,
                canRedo = vm.canRedo,
                canCompare = vm.sourceBitmap != null && vm.rendered != null,
                comparing = comparing.value,
                onBack = {
                    if (selectedTab.value == EditorTab.Export) {
                        // Leaving Export restores whatever tab previousTab holds, so that value
                        // must be recorded before switching to Export.
                        selectedTab.value = previousTab.value
                    } else if (fullParameters) {
                        // In the full-parameter layout, Back returns to Shoot and collapses the
                        // expanded shoot controls instead of leaving the editor.
                        selectedTab.value = EditorTab.Shoot; showAllShootControls.value = false
                    } else {
                        // Only the reduced layout leaves the editor from Back.
                        onBackHome()
                    }
                },
                onOpenMore = { showMoreMenu.value = true },
                onUndo = vm::undo,
                onRedo = vm::redo,
                onToggleCompare = { comparing.value = !comparing.value },
                onReset = vm::resetAll,
                onHelp = { exportHelpVisible.value = true },
                moreMenuContent = {
                    EditorScreenMoreMenuContent(
                        showMoreMenu, addToStage, pickImages, vm,
                        photoTrayVisible, editToolsMode, aboutVisible,
                    )()
                },
            )

            // The strip is left out when it would crowd the keyboard, on the export screen, or
            // when there are no photos to list.
            if (!keyboardVisible && selectedTab.value != EditorTab.Export && vm.photos.isNotEmpty()) {
                // addToStage is set before the picker is launched, so it is already true when the
                // asynchronous picker result arrives. The picker is limited to images.
                EditorPhotoStrip(
                    vm = vm,
                    onAddPhotos = {
                        addToStage.value = true
                        pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onManagePhotos = { photoTrayVisible.value = true },
                    onSmartDevelop = { smartDevelopVisible.value = true },
                )
            }
        }
    }
}
