/*
 * Lays out the editor screen: a Scaffold whose top bar, bottom tab bar and body all read and write
 * the same caller-owned MutableState values. The body shows the crop workspace while cropping.
 * Otherwise it cross-fades between tab destinations, and each destination gets a freshly built
 * EditorScreenContent that is invoked with the AnimatedContentScope. That class chooses among
 * Export, Gallery and four layouts, using the window flags (expanded, landscape) and the Shoot
 * summary flag. Every tab change from the bar or the rail goes through navigationHandler, which
 * keeps galleryReturnTab and previousTab in step with selectedTab.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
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
import com.seldetix.android.feature.editor.crop.CropWorkspace
import com.seldetix.android.feature.export.ExportScreen
import com.seldetix.android.feature.lighttable.FilmCanvasState
import com.seldetix.android.feature.lighttable.GalleryScreen
import com.seldetix.android.ui.components.DarkroomChrome
import com.seldetix.android.ui.components.SliderRow
import com.seldetix.android.ui.components.captureClock
import com.seldetix.android.ui.components.captureReadouts
import kotlin.Unit

/**
 * Captures every state handle and layout flag that one destination needs. It is rebuilt for each
 * destination inside AnimatedContent, so the constructor values reflect the recomposition that
 * created it. Writes to the MutableState fields reach the caller's state directly.
 */
internal class EditorScreenContent(
    private val vm: EditorViewModel,
    private val editToolsMode: MutableState<String?>,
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
    /**
     * Branches in a fixed order: Export, then Gallery, then the layout flags. Expanded is tested
     * before landscape, so a wide window always gets the rail layout whatever its orientation. The
     * compact Shoot summary applies only when neither flag is set.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        destination: EditorTab,
    ) {
        if (destination == EditorTab.Export) {
            // The first lambda puts the edit tools into "copy" mode. The trailing lambda opens the
            // save-recipe dialog.
            ExportScreen(vm, Modifier.fillMaxSize(), { editToolsMode.value = "copy" }) { showSaveRecipeDialog.value = true }
        } else if (destination == EditorTab.Gallery) {
            // Back returns to the tab that navigationHandler recorded on entering Gallery. Removal
            // runs two independent checks: a viewing photo is matched by its URI string and a
            // session photo by the Uri itself. A photo in both lists leaves both, and one in
            // neither changes nothing. Editing selects the photo if it is already in the session
            // and adds and opens it otherwise. It then writes selectedTab directly instead of
            // going through navigationHandler, so previousTab keeps its old value.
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
                    if (idx >= 0) vm.selectPhoto(idx) else vm.addPhotos(listOf(uri), openSelected = true)
                    selectedTab.value = EditorTab.Shoot
                    showAllShootControls.value = false
                },
                modifier = Modifier.fillMaxSize(),
                state = viewingCanvasState,
            )
        } else {
            // Three columns: the navigation rail, the canvas taking all remaining width, and a
            // parameter column of fixed width.
            if (expanded) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Built from the same three states as the bottom bar's handler, so rail and
                    // bar navigate identically.
                    EditorNavigationRail(destination, navigationHandler(selectedTab, galleryReturnTab, previousTab))
                    PhotoCanvas(
                        vm = vm,
                        comparing = comparing.value,
                        importPhotos = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // parameterWidth is 44% of the available width, clamped to 280–440 dp. For
                    // example, 800 dp gives 352 dp, while 1200 dp would give 528 dp and is clamped
                    // to 440 dp.
                    Column(
                        modifier = Modifier.width(parameterWidth).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Metadata and stock rows are dropped while the keyboard is up, so the
                        // panel below keeps the height left after imePadding.
                        if (!keyboardVisible) {
                            PhotoMetadataStrip(vm)
                            EditorStockSelection(vm, onOpenFilmStocks, onOpenPaperStocks)
                        }
                        // weight(1f) lets the panel fill whatever height the optional rows leave.
                        // The trailing lambda opens the save-recipe dialog.
                        EditorPanel(vm, destination, Modifier.weight(1f).fillMaxWidth(), panelStates) { showSaveRecipeDialog.value = true }
                    }
                }
            } else if (landscape) {
                // No rail here, since the bottom bar is shown instead. The canvas gets 1.08 of
                // 2.08 weight units, about 52% of the width left after the 8 dp gap.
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
                        // Besides hiding it for the keyboard, the stock row is omitted on Grade.
                        // This layout never shows the metadata strip.
                        if (!keyboardVisible && destination != EditorTab.Grade) {
                            EditorStockSelection(vm, onOpenFilmStocks, onOpenPaperStocks)
                        }
                        // Same panel as the expanded layout but with an extra false argument.
                        EditorPanel(vm, destination, Modifier.weight(1f).fillMaxWidth(), panelStates, false) { showSaveRecipeDialog.value = true }
                    }
                }
            } else if (destination == EditorTab.Shoot && !showAllShootControls.value) {
                // Reached only on compact portrait windows while Shoot is in summary mode: a large
                // canvas, readouts, stock choice and one exposure slider.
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
                            // Setting showAllShootControls moves the next recomposition into the
                            // AdjustmentWorkspace branch with the full Shoot controls. onDone
                            // there resets it.
                            TextButton({ showAllShootControls.value = true }) {
                                Text("调整", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                        }
                        // Exposure is limited to −8..8 EV and shown with a sign and one decimal,
                        // e.g. 0.5 reads "+0.5 EV" and −2 reads "-2.0 EV". The value is written
                        // straight into vm.params, and scheduleRender follows so the canvas
                        // redraws.
                        SliderRow("曝光补偿", vm.params.exposureEv, -8f..8f, "%+.1f EV", compact = true, onChange = { vm.params.exposureEv = it; vm.scheduleRender() })
                        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("按住照片查看原图", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
                            // The hint changes once vm.dirty reports edits on the current photo.
                            Text(
                                if (vm.dirty) "修改已应用于当前照片" else "原片始终保留",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }
            } else {
                // Used for every non-Shoot tab on compact portrait windows, and for Shoot once the
                // summary is expanded. The file name is the photoInfo value under the key "文件名",
                // with placeholder text when that key is missing. Compare is offered only when
                // both the source and the rendered bitmap exist. Done returns to Shoot in summary
                // mode.
                AdjustmentWorkspace(
                    mode = destination.label,
                    fileName = vm.photoInfo.firstOrNull { it.first == "文件名" }?.second ?: "当前照片",
                    comparing = comparing.value,
                    canCompare = vm.sourceBitmap != null && vm.rendered != null,
                    onCompare = { comparing.value = !comparing.value },
                    onFullScreen = { adjustmentFullscreen.value = true },
                    onDone = { selectedTab.value = EditorTab.Shoot; showAllShootControls.value = false },
                    preview = adjustmentHeaderContent(vm, pickImages, comparing),
                    controls = adjustmentPanelContent(panelStates, destination, vm, onOpenFilmStocks),
                )
            }
        }
    }
}

/**
 * Builds the Scaffold frame around the destination body. The top bar object is constructed and
 * invoked in place. The bottom bar hides itself according to the same state this function passes
 * in.
 */
@Composable
internal fun EditorScreenContent(
    windowLayout: EditorWindowLayout,
    vm: EditorViewModel,
    selectedTab: MutableState<EditorTab>,
    editToolsMode: MutableState<String?>,
    galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    galleryReturnTab: MutableState<EditorTab>,
    showAllShootControls: MutableState<Boolean>,
    viewingCanvasState: FilmCanvasState,
    expanded: Boolean,
    comparing: MutableState<Boolean>,
    adjustmentFullscreen: MutableState<Boolean>,
    showSaveRecipeDialog: MutableState<Boolean>,
    previousTab: MutableState<EditorTab>,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    keyboardVisible: Boolean,
    onOpenFilmStocks: () -> Unit,
    onOpenPaperStocks: () -> Unit,
    panelStates: SaveableStateHolder,
    fullParameters: Boolean,
    onBackHome: () -> Unit,
    addToStage: MutableState<Boolean>,
    photoTrayVisible: MutableState<Boolean>,
    smartDevelopVisible: MutableState<Boolean>,
    showMoreMenu: MutableState<Boolean>,
    exportHelpVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
) {
    val background = MaterialTheme.colorScheme.background
    Scaffold(
        topBar = {
            EditorScreenDarkroomContent(
                vm = vm,
                selectedTab = selectedTab,
                fullParameters = fullParameters,
                previousTab = previousTab,
                showAllShootControls = showAllShootControls,
                onBackHome = onBackHome,
                comparing = comparing,
                keyboardVisible = keyboardVisible,
                addToStage = addToStage,
                pickImages = pickImages,
                photoTrayVisible = photoTrayVisible,
                smartDevelopVisible = smartDevelopVisible,
                showMoreMenu = showMoreMenu,
                exportHelpVisible = exportHelpVisible,
                editToolsMode = editToolsMode,
                aboutVisible = aboutVisible,
            )()
        },
        bottomBar = {
            EditorScreenBottomBar(
                keyboardVisible = keyboardVisible,
                expanded = expanded,
                vm = vm,
                selectedTab = selectedTab,
                galleryReturnTab = galleryReturnTab,
                previousTab = previousTab,
            )
        },
        containerColor = background,
        // The gallery draws edge to edge; other tabs keep the default scaffold insets.
        contentWindowInsets = if (selectedTab.value == EditorTab.Gallery) {
            // Gallery gets zero content insets, so its content starts at the Scaffold padding
            // alone and draws edge to edge.
            WindowInsets(0, 0, 0, 0)
        } else {
            ScaffoldDefaults.contentWindowInsets
        },
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            // Cropping takes over the whole body, and the tab content is not composed at all. It
            // needs a loaded source bitmap; without one, isCropping alone still shows the tabs.
            if (vm.isCropping && vm.sourceBitmap != null) {
                CropWorkspace(vm = vm, modifier = Modifier.fillMaxSize())
            } else {
                // Reading selectedTab here makes a tab change recompose this scope and retarget
                // the animation.
                val current = selectedTab.value
                // The incoming tab fades in over 250 ms while sliding 280 ms from 1/24 of the
                // width to the right. The outgoing tab fades over 165 ms while sliding 1/32 of the
                // width to the left. At 960 px wide, that is 40 px in and 30 px out. The exit ends
                // at 190 ms, before the enter finishes at 280 ms. During the transition both
                // destinations are composed at once, each with its own EditorScreenContent
                // instance.
                AnimatedContent(
                    targetState = current,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        (
                            fadeIn(
                                tween(
                                    durationMillis = 250,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) + slideInHorizontally(
                                tween(
                                    durationMillis = 280,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) { fullWidth -> fullWidth / 24 }
                        ) togetherWith (
                            fadeOut(
                                tween(
                                    durationMillis = 165,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) + slideOutHorizontally(
                                tween(
                                    durationMillis = 190,
                                    easing = FastOutSlowInEasing,
                                ),
                            ) { fullWidth -> -fullWidth / 32 }
                            )
                    },
                    label = "editor-destination-transition",
                ) { destination ->
                    EditorScreenContent(
                        vm = vm,
                        editToolsMode = editToolsMode,
                        galleryPicker = galleryPicker,
                        selectedTab = selectedTab,
                        galleryReturnTab = galleryReturnTab,
                        showAllShootControls = showAllShootControls,
                        viewingCanvasState = viewingCanvasState,
                        expanded = expanded,
                        landscape = windowLayout.landscape,
                        comparing = comparing,
                        adjustmentFullscreen = adjustmentFullscreen,
                        showSaveRecipeDialog = showSaveRecipeDialog,
                        previousTab = previousTab,
                        pickImages = pickImages,
                        parameterWidth = (maxWidth * 0.44f).coerceIn(280.dp, 440.dp),
                        keyboardVisible = keyboardVisible,
                        onOpenFilmStocks = onOpenFilmStocks,
                        onOpenPaperStocks = onOpenPaperStocks,
                        panelStates = panelStates,
                    )(this, destination)
                }
            }
        }
    }
}

/** Bottom tab bar of the compact layouts; hidden with the keyboard, on wide windows, while cropping and on Gallery and Export. */
@Composable
internal fun EditorScreenBottomBar(
    keyboardVisible: Boolean,
    expanded: Boolean,
    vm: EditorViewModel,
    selectedTab: MutableState<EditorTab>,
    galleryReturnTab: MutableState<EditorTab>,
    previousTab: MutableState<EditorTab>,
) {
    val tab = selectedTab.value
    // The early return emits nothing, so the Scaffold reserves no bottom space in these cases.
    if (keyboardVisible || expanded || vm.isCropping || tab == EditorTab.Gallery || tab == EditorTab.Export) return
    val select = navigationHandler(selectedTab, galleryReturnTab, previousTab)
    NavigationBar(containerColor = DarkroomChrome.navigation) {
        // Every EditorTab entry is listed, including Gallery and Export. Choosing either of them
        // hides this bar on the next recomposition.
        EditorTab.entries.forEach { item ->
            NavigationBarItem(
                selected = item == tab,
                onClick = { select(item) },
                icon = { Icon(item.icon, null) },
                label = { Text(item.label) },
            )
        }
    }
}

/** Side tab rail of the expanded layout. */
@Composable
internal fun EditorNavigationRail(destination: EditorTab, onSelect: (EditorTab) -> Unit) {
    // Highlighting follows the destination parameter rather than selectedTab, so during a
    // transition each animated copy marks its own tab.
    NavigationRail(containerColor = DarkroomChrome.navigation) {
        EditorTab.entries.forEach { item ->
            NavigationRailItem(
                selected = item == destination,
                onClick = { onSelect(item) },
                icon = { Icon(item.icon, null) },
                label = { Text(item.label) },
            )
        }
    }
}

/**
 * Tab selection: Gallery records the tab it was opened from only when coming from another tab;
 * every workflow tab but Export is remembered in [previousTab], which leaving Export restores.
 */
internal fun navigationHandler(
    selectedTab: MutableState<EditorTab>,
    galleryReturnTab: MutableState<EditorTab>,
    previousTab: MutableState<EditorTab>,
): (EditorTab) -> Unit = { tab ->
    if (tab == EditorTab.Gallery) {
        // The guard keeps a repeated Gallery tap from overwriting the return tab with Gallery
        // itself. For example, opening Gallery from Grade stores Grade, and tapping Gallery again
        // keeps Grade, so Back still leads out.
        if (selectedTab.value != EditorTab.Gallery) galleryReturnTab.value = selectedTab.value
    } else if (tab != EditorTab.Export) {
        // Gallery and Export leave previousTab untouched. Only Shoot-style workflow tabs update
        // it.
        previousTab.value = tab
    }
    selectedTab.value = tab
}

/** One line of capture readouts (camera settings and time) of the current photo. */
@Composable
internal fun PhotoMetadataStrip(vm: EditorViewModel) {
    // listOfNotNull drops a missing capture time, so the strip can hold camera readouts alone.
    val readouts = captureReadouts(vm.photoInfo) + listOfNotNull(captureClock(vm.photoInfo))
    // With no readouts at all, nothing is emitted, not even the padding.
    if (readouts.isEmpty()) return
    Text(
        readouts.joinToString(" · "),
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        maxLines = 1,
    )
}

/** The chosen film and paper; each opens its stock library. */
@Composable
internal fun EditorStockSelection(vm: EditorViewModel, onOpenFilmStocks: () -> Unit, onOpenPaperStocks: () -> Unit) {
    // Stocks are matched by id. When no film or paper matches, for example with an empty list or
    // an unmatched id, the placeholder label is shown instead.
    val film = vm.films.firstOrNull { it.id == vm.params.filmId }?.name ?: "选择胶片"
    val paper = vm.papers.firstOrNull { it.id == vm.params.paperId }?.name ?: "选择相纸"
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onOpenFilmStocks, Modifier.weight(1f)) { Text("胶片 · $film", maxLines = 1, fontSize = 12.sp) }
        TextButton(onOpenPaperStocks, Modifier.weight(1f)) { Text("相纸 · $paper", maxLines = 1, fontSize = 12.sp) }
    }
}

/** The preview slot of the adjustment workspace: the photo canvas. */
internal fun adjustmentHeaderContent(
    vm: EditorViewModel,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    comparing: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { modifier ->
    PhotoCanvas(
        vm = vm,
        comparing = comparing.value,
        importPhotos = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        modifier = modifier,
    )
}

/** The controls slot of the adjustment workspace: the tab's panel, with the film choice on Shoot. */
internal fun adjustmentPanelContent(
    panelStates: SaveableStateHolder,
    destination: EditorTab,
    vm: EditorViewModel,
    onOpenFilmStocks: () -> Unit,
): @Composable () -> Unit = {
    panelStates.SaveableStateProvider(destination) {
        // SaveableStateProvider is keyed by the tab, so each panel's scroll position survives
        // switching to another tab and back.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Only Shoot gets a film button here, because this workspace has no stock row. Paper
            // is not offered in this slot.
            if (destination == EditorTab.Shoot) {
                TextButton(onOpenFilmStocks, Modifier.padding(horizontal = 8.dp)) {
                    Text("胶片 · " + (vm.films.firstOrNull { it.id == vm.params.filmId }?.name ?: "选择胶片"))
                }
            }
            // The tab-specific controls follow inside the same scroll container, below the
            // optional film button.
            EditorParameterContent(vm, destination)
        }
    }
}
