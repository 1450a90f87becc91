package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.EditorTab
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.crop.CropWorkspace
import com.seldetix.android.feature.lighttable.FilmCanvasState
import kotlin.Unit

/**
 * Lays out the editor shell. The caller owns every MutableState passed in, and the bars and
 * destinations write to them directly. selectedTab picks both the content insets and which
 * destination is shown.
 */
@Composable
internal fun EditorScreenContent(
    windowLayout: EditorWindowLayout,
    vm: EditorViewModel,
    selectedTab: MutableState<EditorTab>,
    editToolsMode: MutableState<String>,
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
    // Read from the theme here so the scaffold container matches the app background.
    val background = MaterialTheme.colorScheme.background
    Scaffold(
        topBar = {
            EditorScreenTopBar(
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
            )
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
            // Zero insets make the scaffold padding zero, so gallery content runs under the system
            // bars. The IME padding below still applies.
            WindowInsets(0, 0, 0, 0)
        } else {
            ScaffoldDefaults.contentWindowInsets
        },
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            // Cropping replaces the tab content only while a source bitmap exists. With no bitmap,
            // the normal destination shows even if isCropping is true. The crop view is outside
            // AnimatedContent, so entering or leaving it has no transition. The top and bottom
            // bars stay visible either way.
            if (vm.isCropping && vm.sourceBitmap != null) {
                CropWorkspace(viewModel = vm, modifier = Modifier.fillMaxSize())
            } else {
                // Reading the tab here makes a tab change recompose this block and retarget the
                // animation.
                val current = selectedTab.value
                // The new destination fades in over 250 ms and slides in from the right by 1/24 of
                // the width over 280 ms (1080 px gives 45 px). The old one fades over 165 ms and
                // slides left by 1/32 (1080 px gives -33 px) over 190 ms, so it clears before the
                // new one settles. The panel width is 44% of the space left after scaffold and IME
                // padding, clamped to 280–440 dp. For example, 800 dp gives 352 dp, 500 dp gives
                // 280 dp, and 1200 dp gives 440 dp.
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
                    EditorScreenDestination(
                        contentScope = this,
                        destination = destination,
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
                        panelWidth = (maxWidth * 0.44f).coerceIn(280.dp, 440.dp),
                        keyboardVisible = keyboardVisible,
                        onOpenFilmStocks = onOpenFilmStocks,
                        onOpenPaperStocks = onOpenPaperStocks,
                        panelStates = panelStates,
                    )
                }
            }
        }
    }
}
