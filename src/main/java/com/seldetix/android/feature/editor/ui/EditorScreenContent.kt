package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.EditorTab
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.export.ExportScreen
import com.seldetix.android.feature.lighttable.FilmCanvasState
import com.seldetix.android.feature.lighttable.GalleryScreen
import com.seldetix.android.ui.components.SliderRow

internal class EditorScreenContent(
    private val vm: EditorViewModel,
    private val editToolsMode: MutableState<String>,
    private val galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val selectedTab: MutableState<EditorTab>,
    private val galleryReturnTab: MutableState<EditorTab>,
    private val showAllShootControls: MutableState<Boolean>,
    private val viewingCanvasState: FilmCanvasState,
    private val expanded: Boolean,
    private val landscape: Boolean,
    private val comparing: MutableState<Boolean>,
    private val adjustmentFullscreen: MutableState<Boolean>,
    private val showSaveRecipeDialog: MutableState<Boolean>,
    private val previousTab: MutableState<EditorTab>,
    private val pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val parameterWidth: Dp,
    private val keyboardVisible: Boolean,
    private val onOpenFilmStocks: () -> Unit,
    private val onOpenPaperStocks: () -> Unit,
    private val panelStates: SaveableStateHolder,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        destination: EditorTab,
    ) {
        if (destination == EditorTab.Export) {
            // The first callback switches the edit tools mode to "copy", and the trailing one
            // opens the save recipe dialog.
            ExportScreen(vm, Modifier.fillMaxSize(), { editToolsMode.value = "copy" }) { showSaveRecipeDialog.value = true }
        } else if (destination == EditorTab.Gallery) {
            GalleryScreen(
                vm = vm,
                onImport = { galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onBack = { selectedTab.value = galleryReturnTab.value },
                onRemovePhoto = { uri ->
                    if (vm.viewingPhotos.any { it.first == uri.toString() }) vm.removeViewingPhoto(uri.toString())
                    if (vm.photos.contains(uri)) vm.removePhotoFromSession(uri)
                },
                onEditPhoto = { uri ->
                    val idx = vm.photos.indexOf(uri)
                    if (idx >= 0) vm.selectPhoto(idx) else vm.addPhotos(listOf(uri), selectFirst = true)
                    selectedTab.value = EditorTab.Shoot
                    showAllShootControls.value = false
                },
                modifier = Modifier.fillMaxSize(),
                state = viewingCanvasState,
            )
        } else {
            // Layout priority is expanded, then landscape, then the compact Shoot view, then the
            // adjustment workspace. Expanded and landscape ignore showAllShootControls.
            if (expanded) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    EditorNavigationRail(destination, navigationHandler(selectedTab, galleryReturnTab, previousTab))
                    PhotoCanvas(
                        vm = vm,
                        comparing = comparing.value,
                        importPhotos = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    Column(
                        modifier = Modifier.width(parameterWidth).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // While the keyboard is up, the metadata and stock rows are dropped so the
                        // weighted panel below keeps the freed height.
                        if (!keyboardVisible) {
                            PhotoMetadataStrip(vm)
                            EditorStockSelection(vm, onOpenFilmStocks, onOpenPaperStocks)
                        }
                        EditorPanel(vm, destination, Modifier.weight(1f).fillMaxWidth(), panelStates) { showSaveRecipeDialog.value = true }
                    }
                }
            } else if (landscape) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PhotoCanvas(
                        vm = vm,
                        comparing = comparing.value,
                        importPhotos = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1.08f).fillMaxHeight(),
                    )
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // In landscape, the Grade tab never shows the stock selection, and no tab
                        // shows it while the keyboard is visible.
                        if (!keyboardVisible && destination != EditorTab.Grade) {
                            EditorStockSelection(vm, onOpenFilmStocks, onOpenPaperStocks)
                        }
                        EditorPanel(vm, destination, Modifier.weight(1f).fillMaxWidth(), panelStates, false) { showSaveRecipeDialog.value = true }
                    }
                }
            } else if (destination == EditorTab.Shoot && !showAllShootControls.value) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    PhotoCanvas(
                        vm = vm,
                        comparing = comparing.value,
                        importPhotos = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    PhotoMetadataStrip(vm)
                    EditorStockSelection(vm, onOpenFilmStocks, onOpenPaperStocks)
                    Column(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text("拍摄参数", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            // Setting this flag moves the next recomposition of a non-wide
                            // portrait Shoot tab to the full adjustment workspace.
                            TextButton({ showAllShootControls.value = true }) {
                                Text("调整", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                        }
                        // The parameter is written before scheduleRender so the scheduled render
                        // sees the new value. The range is −8 to 8 EV, and 1.5 displays as "+1.5
                        // EV".
                        SliderRow("曝光补偿", vm.params.exposureEv, -8f..8f, "%+.1f EV", compact = true, onChange = { vm.params.exposureEv = it; vm.scheduleRender() })
                        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("按住照片查看原图", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
                            Text(
                                if (vm.dirty) "修改已应用于当前照片" else "原片始终保留",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }
            } else {
                AdjustmentWorkspace(
                    tabTitle = destination.label,
                    photoName = vm.photoInfo.firstOrNull { it.first == "文件名" }?.second ?: "当前照片",
                    comparing = comparing.value,
                    hasPhoto = vm.sourceBitmap != null && vm.rendered != null,
                    onToggleCompare = { comparing.value = !comparing.value },
                    onFullscreen = { adjustmentFullscreen.value = true },
                    onBack = { selectedTab.value = EditorTab.Shoot; showAllShootControls.value = false },
                    headerContent = adjustmentHeaderContent(vm, pickImages, comparing),
                    panelContent = adjustmentPanelContent(panelStates, destination, vm, onOpenFilmStocks),
                )
            }
        }
    }
}
