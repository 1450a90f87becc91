/*
 * Builds the editor's main column: a header, a divider, an optional tab selector, and the body of
 * the selected tab. Each tab body runs inside a SaveableStateProvider keyed by the tab name, so
 * the caller-owned holder keeps saved state separately for each tab. Two flags shape the layout.
 * layout.expanded decides whether system bar padding is applied here, and expanded picks either
 * WideEditorContent or CompactEditorContent. In the compact body, Export and Gallery also draw an
 * opaque panel on top. Most callbacks are passed straight down, and tab changes go out only
 * through onSelectTab.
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
 * Lays out the header, the tab selector and the active tab. It chooses the wide or compact body
 * from expanded and keeps saved state per tab.
 */
@Composable
private fun EditorContent(
    vm: EditorViewModel,
    selectedTab: EditorTab,
    showAllShootControls: Boolean,
    onSelectTab: (EditorTab) -> Unit,
    layout: EditorWindowLayout,
    expanded: Boolean,
    tabStateHolder: SaveableStateHolder,
    onBack: () -> Unit,
    onOpenFilmStocks: () -> Unit,
    onOpenPaperStocks: () -> Unit,
    viewingCanvasState: FilmCanvasState,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    imeVisible: Boolean,
    onShowAbout: () -> Unit,
    onShowPhotoTray: () -> Unit,
    onShowAdjust: () -> Unit,
    onShowSmartDevelop: () -> Unit,
    onShowExportHelp: () -> Unit,
    onOpenEditTools: (String) -> Unit,
    onShowSaveRecipe: () -> Unit,
) {
    // When layout.expanded is true this column adds no system bar padding. Otherwise it insets
    // itself from the status and navigation bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .then(if (layout.expanded) Modifier else Modifier.systemBarsPadding()),
    ) {
        EditorHeader(vm, onBack)

        // An empty Canvas, 1dp high with the outline colour as its background, serves as a divider
        // line under the header.
        Canvas(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.outlineVariant).height(1.dp)) {}

        // weight(1f) gives this column all the height left under the header and the divider.
        Column(Modifier.weight(1f)) {
            // The tab selector is hidden while all shoot controls are shown, and on Gallery and
            // Export, which are left with back.
            if (!showAllShootControls) {
                if (selectedTab != EditorTab.Gallery &&
                    selectedTab != EditorTab.Export
                ) {
                    // The selector only reports the choice through onSelectTab. The highlighted
                    // tab changes only once the caller passes a new selectedTab back in.
                    SectionTabSelector(
                        tabs = allEditorTabs,
                        selected = selectedTab,
                        onSelect = onSelectTab,
                    )
                }
            }

            // weight(1f) lets the tab body take the space left below the selector, whether or not
            // the selector is shown.
            Box(Modifier.weight(1f).fillMaxSize()) {
                // Keying by tab name gives each tab its own saved state, so switching tabs does
                // not reset scroll or fields in the tab being left.
                tabStateHolder.SaveableStateProvider(selectedTab.name) {
                    // The body is chosen by the expanded parameter, not by layout.expanded. The
                    // two flags arrive separately, and each one controls only its own decision.
                    if (expanded) {
                        // The wide body creates no canvas viewport state here. It also receives
                        // neither imeVisible nor the adjust and smart-develop callbacks.
                        WideEditorContent(
                            vm,
                            selectedTab,
                            onSelectTab,
                            expanded,
                            onOpenFilmStocks,
                            onOpenPaperStocks,
                            viewingCanvasState,
                            launcher,
                            onShowPhotoTray,
                            onShowAbout,
                            onShowExportHelp,
                            onOpenEditTools,
                            onShowSaveRecipe,
                        )
                    } else {
                        Box(Modifier.fillMaxSize()) {
                            // One canvas state per tab and frame set, so crop and rotation
                            // survive switching between photos.
                            val canvasState =
                                rememberCanvasViewportState(
                                    selectedTab,
                                    vm.frameCount,
                                    vm.cropBase,
                                    compact = !expanded,
                                )
                            // This branch runs only when expanded is false. So compact is always
                            // true for the canvas state, and CompactEditorContent always receives
                            // expanded as false.
                            CompactEditorContent(
                                vm,
                                canvasState,
                                selectedTab,
                                onSelectTab,
                                expanded,
                                onOpenFilmStocks,
                                onOpenPaperStocks,
                                viewingCanvasState,
                                launcher,
                                imeVisible,
                                onShowPhotoTray,
                                onShowAbout,
                                onShowAdjust,
                                onShowSmartDevelop,
                                onOpenEditTools,
                                onShowSaveRecipe,
                            )
                            // Export/Gallery front status is a full panel over the preview area,
                            // not a sheet over the control rail.
                            val isFrontPanel =
                                selectedTab == EditorTab.Export ||
                                    selectedTab == EditorTab.Gallery
                            // The panel is drawn opaque over the compact content, which stays
                            // composed underneath. In the expanded layout these panels are not
                            // drawn here.
                            if (isFrontPanel) {
                                // The box fills the whole body and takes the theme background, so
                                // the compact content composed beneath it cannot be seen.
                                Box(
                                    Modifier.fillMaxSize().background(
                                        MaterialTheme.colorScheme.background,
                                    ),
                                ) {
                                    // Only Export and Gallery reach this when, because of the
                                    // isFrontPanel check. The else branch draws nothing.
                                    when (selectedTab) {
                                        // FormatPanel receives viewingCanvasState, not the per-tab
                                        // canvasState created above.
                                        EditorTab.Export ->
                                            FormatPanel(
                                                vm,
                                                viewingCanvasState,
                                                onShowExportHelp,
                                            )

                                        // GalleryPanel calls this lambda with the Uri of the
                                        // chosen photo.
                                        EditorTab.Gallery ->
                                            GalleryPanel(vm) {
                                                // The current photo is set before switching tabs.
                                                // The change of currentUri also resets compare mode.
                                                // onSelectTab goes through selectEditorTab, so
                                                // lastTab becomes Shoot.
                                                vm.currentUri = it
                                                // After the switch to Shoot, isFrontPanel becomes
                                                // false. The gallery panel then drops out of
                                                // composition on the next recomposition.
                                                onSelectTab(EditorTab.Shoot)
                                            }

                                        else -> {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
