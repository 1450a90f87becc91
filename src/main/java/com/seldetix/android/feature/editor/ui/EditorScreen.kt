/*
 * Builds the photo editor screen by holding its UI flags (current tab, return tabs, overlays,
 * dialogs, compare mode) as state objects and passing the objects themselves to
 * EditorScreenContent, so the content and this function read and write the same values. A single
 * BackHandler closes these flags one at a time in a fixed order. Two system photo pickers send the
 * chosen URIs to the view model. Above the content it stacks the smart develop sheet, the photo
 * tray, the About screen and a progress overlay that blocks input. The edit tools sheet and two
 * dialogs are drawn after the main Box.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.seldetix.android.EditorTab
import com.seldetix.android.feature.about.AboutScreen
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.export.ExportProgressBar
import com.seldetix.android.feature.lighttable.FilmCanvasState
import com.seldetix.android.feature.smartdevelop.SmartDevelopSheet
import com.seldetix.android.ui.theme.TheiaShapes
import kotlin.math.roundToInt

/**
 * homeStandEditRequest works as a counter: each new positive value puts the screen back on the
 * Shoot tab with compact controls. viewingCanvasState and the two stock callbacks are passed
 * unchanged to the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    vm: EditorViewModel,
    onBackHome: () -> Unit,
    onOpenFilmStocks: () -> Unit,
    onOpenPaperStocks: () -> Unit,
    viewingCanvasState: FilmCanvasState,
    homeStandEditRequest: Int,
) {
    // Set to true just before importPicker is launched from the photo tray, and read in that
    // picker's result callback to decide whether imported photos join the stage.
    val addToStageState = rememberSaveable { mutableStateOf(false) }
    var addToStage by addToStageState
    val showSmartDevelopState = rememberSaveable { mutableStateOf(false) }
    var showSmartDevelop by showSmartDevelopState
    val showAboutState = rememberSaveable { mutableStateOf(false) }
    var showAbout by showAboutState
    // Enum state held with rememberSaveable, so the open tab survives configuration changes and
    // state restoration.
    val selectedTabState = rememberSaveable { mutableStateOf(EditorTab.Shoot) }
    var selectedTab by selectedTabState
    // Last workflow tab, restored when leaving Export.
    val lastTabState = rememberSaveable { mutableStateOf(EditorTab.Shoot) }
    var lastTab by lastTabState
    // Together with the Shoot tab, this decides whether back should first collapse the controls
    // (see shouldBack).
    val showAllShootControlsState = rememberSaveable { mutableStateOf(false) }
    var showAllShootControls by showAllShootControlsState

    // Runs on first composition and again whenever the request number changes. A value of 0 does
    // nothing. For example, a change from 0 to 1 resets the tab, but recomposing with 1 again does
    // not run the effect again.
    LaunchedEffect(homeStandEditRequest) {
        if (homeStandEditRequest > 0) {
            selectedTab = EditorTab.Shoot
            showAllShootControls = false
        }
    }

    // Tab that was open before Gallery, restored when leaving Gallery.
    val previousTabState = rememberSaveable { mutableStateOf(EditorTab.Shoot) }
    var previousTab by previousTabState
    val showPhotoTrayState = rememberSaveable { mutableStateOf(false) }
    var showPhotoTray by showPhotoTrayState
    // Uses plain remember, unlike most flags here, so the help dialog is not restored after the
    // activity is recreated. The save-recipe dialog, recipeName and showMoreMenu behave the same
    // way.
    val showExportHelpState = remember { mutableStateOf(false) }
    var showExportHelp by showExportHelpState
    val showAdjustState = rememberSaveable { mutableStateOf(false) }
    var showAdjust by showAdjustState

    fun selectEditorTab(tab: EditorTab) {
        if (tab == EditorTab.Gallery) {
            if (selectedTab != EditorTab.Gallery) {
                previousTab = selectedTab
            }
        } else if (tab != EditorTab.Export) {
            lastTab = tab
        }
        selectedTab = tab
    }

    // Keeps the saveable state of the "editor" content while AdjustmentFullscreen replaces it, so
    // scroll and panel state come back when the fullscreen view closes.
    val stateHolder = rememberSaveableStateHolder()
    // True on any tab other than Export, Gallery and Shoot, or on Shoot when all controls are
    // shown. On Shoot with compact controls it is false, so back is not caught here unless an
    // overlay is open. The content also receives it as fullParameters.
    val shouldBack = selectedTab != EditorTab.Export &&
        selectedTab != EditorTab.Gallery &&
        (selectedTab != EditorTab.Shoot || showAllShootControls)
    // Passed to the content as panelStates, which keeps per-panel saveable state apart from the
    // "editor" holder above.
    val tabStateHolder = rememberSaveableStateHolder()

    // Sub-screen / overlay dismiss via system back.
    BackHandler(
        enabled = showAdjust || showAbout || vm.isCropping || showPhotoTray ||
            selectedTab == EditorTab.Export || selectedTab == EditorTab.Gallery ||
            shouldBack,
    ) {
        // The order sets the priority: fullscreen adjust, About, crop, photo tray, Gallery,
        // Export, then a reset to compact Shoot. The enabled condition lists the same cases, so
        // when none applies, back goes to the next handler. Example: on Export with the tray open,
        // the first back closes the tray and the second returns to lastTab.
        when {
            showAdjust -> {
                showAdjust = false
            }

            showAbout -> {
                showAbout = false
            }

            vm.isCropping -> {
                vm.cancelCrop()
            }

            showPhotoTray -> {
                showPhotoTray = false
            }

            // previousTab is passed to the content as galleryReturnTab, which can update it before
            // Gallery opens.
            selectedTab == EditorTab.Gallery -> {
                selectedTab = previousTab
            }

            // lastTab is passed to the content as previousTab, which holds the workflow tab to go
            // back to.
            selectedTab == EditorTab.Export -> {
                selectedTab = lastTab
            }

            else -> {
                selectedTab = EditorTab.Shoot
                showAllShootControls = false
            }
        }
    }

    // Picks photos to view in the editor.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(24),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Each picked URI goes to persistReadPermission before the list is loaded for viewing.
            // An empty list, as when the picker is cancelled, loads nothing.
            uris.forEach(vm::persistReadPermission)
            vm.loadViewingPhotos(uris)
        }
    }
    // Picks photos to import; addToStage tells the view model whether they join the photo stage.
    val importPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(50),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The import limit is 50 items, while the viewing picker allows 24. The tray closes
            // only if something was picked.
            uris.forEach(vm::persistReadPermission)
            vm.importPhotos(uris, addToStage)
            showPhotoTray = false
        }
        // Cleared whether or not anything was picked, so a later import started with addToStage
        // still false does not add photos to the stage.
        addToStage = false
    }

    val showSaveRecipeState = remember { mutableStateOf(false) }
    var showSaveRecipe by showSaveRecipeState
    val editToolsTabState = rememberSaveable { mutableStateOf<String?>(null) }
    var editToolsTab by editToolsTabState
    var recipeName by remember { mutableStateOf("") }

    // Compare mode resets whenever another photo becomes current.
    val comparingState = rememberSaveable(vm.currentUri?.toString()) { mutableStateOf(false) }
    var comparing by comparingState
    val windowLayout = rememberEditorWindowLayout()
    val showMoreMenu = remember { mutableStateOf(false) }

    val ime = WindowInsets.ime
    // The keyboard counts as visible when the IME bottom inset is above zero pixels. The content
    // receives this as keyboardVisible.
    val imeVisible = ime.getBottom(LocalDensity.current) > 0

    Box(Modifier.fillMaxSize()) {
        val expanded = windowLayout.expanded
        // While adjusting, the fullscreen view replaces EditorScreenContent entirely instead of
        // drawing over it.
        if (showAdjust) {
            val activeTab = selectedTab
            // The mode label comes from the current tab. The file name is the photoInfo entry
            // keyed "文件名", falling back to "当前照片". Compare is offered only when both the source
            // bitmap and the rendered result exist, and taps on the preview are ignored.
            AdjustmentFullscreen(
                mode = activeTab.label,
                fileName =
                vm.photoInfo.firstOrNull { it.first == "文件名" }?.second
                    ?: "当前照片",
                comparing = comparing,
                canCompare = vm.sourceBitmap != null && vm.rendered != null,
                onCompare = { comparing = !comparing },
                onClose = { showAdjust = false },
            ) { previewModifier ->
                PhotoCanvas(vm, comparing, {}, previewModifier)
            }
        } else {
            // The fixed key "editor" is what lets stateHolder save this subtree while it is out of
            // composition and restore it afterwards.
            stateHolder.SaveableStateProvider("editor") {
                EditorScreenContent(
                    windowLayout = windowLayout,
                    vm = vm,
                    selectedTab = selectedTabState,
                    editToolsMode = editToolsTabState,
                    galleryPicker = picker,
                    galleryReturnTab = previousTabState,
                    showAllShootControls = showAllShootControlsState,
                    viewingCanvasState = viewingCanvasState,
                    expanded = expanded,
                    comparing = comparingState,
                    adjustmentFullscreen = showAdjustState,
                    showSaveRecipeDialog = showSaveRecipeState,
                    previousTab = lastTabState,
                    pickImages = importPicker,
                    keyboardVisible = imeVisible,
                    onOpenFilmStocks = onOpenFilmStocks,
                    onOpenPaperStocks = onOpenPaperStocks,
                    panelStates = tabStateHolder,
                    fullParameters = shouldBack,
                    onBackHome = onBackHome,
                    addToStage = addToStageState,
                    photoTrayVisible = showPhotoTrayState,
                    smartDevelopVisible = showSmartDevelopState,
                    showMoreMenu = showMoreMenu,
                    exportHelpVisible = showExportHelpState,
                    aboutVisible = showAboutState,
                )
            }
        }

        // Drawn after the content, so the sheet appears above it.
        if (showSmartDevelop) {
            SmartDevelopSheet(vm, onDismiss = { showSmartDevelop = false })
        }

        if (showPhotoTray) {
            // skipPartiallyExpanded opens the tray at full height with no half-open step.
            ModalBottomSheet(
                onDismissRequest = { showPhotoTray = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                shape = TheiaShapes.sheet,
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                contentColor = MaterialTheme.colorScheme.onSurface,
                dragHandle = { BottomSheetDefaults.DragHandle() },
            ) {
                PhotoStage(
                    vm,
                    {
                        // The flag must be set before launch, because the result callback reads
                        // addToStage to choose stage import.
                        addToStage = true
                        importPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    { showPhotoTray = false },
                )
            }
        }

        if (showAbout) {
            // zIndex 5 puts About above the progress overlay, which uses zIndex 2.
            AboutScreen(onBack = { showAbout = false }, modifier = Modifier.fillMaxSize().zIndex(5f))
        }

        // Progress overlay for busy and export work; it blocks input to the editor beneath.
        if (vm.busy || vm.isExporting || vm.isBatchExporting) {
            // 导出页与相册页不显示遮罩。
            if (selectedTab != EditorTab.Export && selectedTab != EditorTab.Gallery) {
                Box(
                    modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // No-op tap consumer — prevents the editor content beneath
                            // the modal from receiving taps while rendering.
                        }
                        .zIndex(2f),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        shape = TheiaShapes.panel,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp,
                    ) {
                        Column(
                            modifier =
                            Modifier
                                .widthIn(min = 280.dp, max = 360.dp)
                                .padding(horizontal = 22.dp, vertical = 20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Progress is a percentage from 0 to 100: 42.6 shows "43%" and fills
                            // the bar to 0.426. A null value shows an indeterminate indicator and
                            // no percent text.
                            val p = vm.renderProgress
                            val primary = MaterialTheme.colorScheme.primary
                            val outlineVariant = MaterialTheme.colorScheme.outlineVariant
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text =
                                    vm.renderStage.ifBlank {
                                        if (vm.isBatchExporting) {
                                            "逐张导出照片"
                                        } else {
                                            "处理中"
                                        }
                                    },
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.weight(1f),
                                )
                                if (p != null) {
                                    Text(
                                        text = "${p.roundToInt()}%",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                            if (p != null) {
                                ExportProgressBar(p / 100f, primary, outlineVariant)
                            } else {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = primary,
                                    trackColor = outlineVariant,
                                )
                            }
                            // The cancel button appears only during single or batch export, not
                            // for other busy work.
                            if (vm.isExporting || vm.isBatchExporting) {
                                // Cancel stays available until cancelling has started,
                                // progress is complete or the export result is committed.
                                val canCancel =
                                    vm.renderStage != "正在取消…" &&
                                        (p ?: 0f) < 100f &&
                                        !vm.isExportCommitCompleted
                                FilledTonalButton(
                                    onClick = vm::cancelRender,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = canCancel,
                                ) {
                                    Text("取消导出")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Any non-null key opens the edit tools sheet, with the presets view chosen only for
    // "presets". Dismissing sets the key back to null, which closes the sheet.
    editToolsTab?.let { tab ->
        EditToolsSheet(vm, tab == "presets", { editToolsTab = null })
    }

    if (showExportHelp) {
        AlertDialog(
            onDismissRequest = { showExportHelp = false },
            confirmButton = {
                TextButton(onClick = { showExportHelp = false }) {
                    Text("我知道了")
                }
            },
            title = { Text("导出说明") },
            text = { Text("导出会按当前设置处理照片。") },
        )
    }

    // Save is enabled only for a non-blank name. recipeName is not cleared after saving or
    // cancelling, so reopening the dialog shows the last name typed.
    if (showSaveRecipe) {
        AlertDialog(
            onDismissRequest = { showSaveRecipe = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.saveRecipe(recipeName)
                        showSaveRecipe = false
                    },
                    enabled = recipeName.isNotBlank(),
                ) {
                    Text("保存")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveRecipe = false }) {
                    Text("取消")
                }
            },
            title = { Text("保存配方") },
            text = {
                OutlinedTextField(
                    value = recipeName,
                    onValueChange = { recipeName = it },
                    label = { Text("配方名称") },
                    singleLine = true,
                )
            },
        )
    }
}
