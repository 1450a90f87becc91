/*
 * Routes between the app's screens with a saveable route value. Each screen's callbacks change the
 * route and call into the shared EditorViewModel, and two photo pickers feed selected images into
 * the view model. A state holder keyed by route keeps each screen's saved state separately, and
 * two counters are bumped to restart the library screen or tell the editor about a new request.
 * Storage and processing errors appear as dialogs above the screens. The back handler registered
 * last swallows back presses while work is running.
 */
package com.seldetix.android.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldetix.android.AppRoute
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.about.AboutScreen
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.ui.EditorScreen
import com.seldetix.android.feature.gallery.SavedPhotosScreen
import com.seldetix.android.feature.home.HomeScreen
import com.seldetix.android.feature.library.FilmStockScreen
import com.seldetix.android.feature.lighttable.GalleryScreen
import com.seldetix.android.feature.lighttable.rememberFilmCanvasState

@Composable
fun TheiaRoot(vm: EditorViewModel) {
    val storageMessage by EditStore.storageError.collectAsState()
    // Kept with rememberSaveable, so the current screen survives configuration changes and
    // activity recreation.
    var route by rememberSaveable { mutableStateOf(AppRoute.Home) }
    // Whether the next photo picker result is added to the existing session.
    var addToHomeSession by rememberSaveable { mutableStateOf(false) }
    // Chooses which gallery the film stock library opens on. The two editor callbacks set it right
    // before they navigate.
    var libraryStartsWithPaper by rememberSaveable { mutableStateOf(false) }
    // Raised on every entry to the library and used as that screen's composition key, so each
    // visit builds a fresh FilmStockScreen. For example, going from 2 to 3 throws away whatever
    // the previous visit remembered.
    var libraryVisit by rememberSaveable { mutableStateOf(0) }
    // Raised each time a photo is sent from the viewing stand to the editor. EditorScreen can then
    // see a new request by the changed value, even when the same photo is picked twice.
    var homeStandEditRequest by rememberSaveable { mutableStateOf(0) }
    val routeStateHolder = rememberSaveableStateHolder()
    // A single canvas state shared by the viewing stand and the editor, so both work on the same
    // viewing canvas.
    val homeViewingCanvasState = rememberFilmCanvasState()

    // Viewing stand picker, limited to 24 items. An empty result, as on cancel, leaves the viewing
    // photos alone. Read permission is persisted for each URI before loading so the images stay
    // readable later.
    val homeViewingPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(24),
    ) { uris ->
        if (uris.isNotEmpty()) {
            uris.forEach(vm::persistReadPermission)
            vm.loadViewingPhotos(uris)
        }
    }

    // Main import picker, limited to 50 items. Photos go into the editing session, either
    // replacing it or extending it depending on addToHomeSession, and the editor opens.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(50)
    ) { uris ->
        if (uris.isNotEmpty()) {
            uris.forEach(vm::persistReadPermission)
            vm.importPhotos(uris, keepExistingSession = addToHomeSession)
            route = AppRoute.Editor
        }
        // Reset on every result, cancel included, so one add-mode launch can't change a later
        // plain import.
        addToHomeSession = false
    }
    fun launchPhotoPicker(addMode: Boolean) {
        // Has to be set before launch because the result callback reads it.
        addToHomeSession = addMode
        photoPicker.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }

    // Only enabled off Home, so on Home the back press falls through to the default system
    // handling.
    BackHandler(
        enabled = route != AppRoute.Home
    ) {
        when (route) {
            AppRoute.Home -> route = AppRoute.Home
            AppRoute.Editor -> {
                route = AppRoute.Home
            }
            // The library is only opened from the editor's callbacks, so back returns there.
            AppRoute.FilmStocks -> route = AppRoute.Editor
            AppRoute.SavedPhotos,
            AppRoute.ViewingStand,
            AppRoute.About,
            -> route = AppRoute.Home
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        routeStateHolder.SaveableStateProvider(route) {
            when (route) {
        AppRoute.Home -> HomeScreen(
            vm = vm,
            onImportPhotos = { launchPhotoPicker(addMode = false) },
            onAddPhotos = { launchPhotoPicker(addMode = true) },
            onOpenEditor = { route = AppRoute.Editor },
            onOpenViewingStand = { route = AppRoute.ViewingStand },
            onOpenSavedPhotos = {
                vm.lightTableProjects.refresh()
                route = AppRoute.SavedPhotos
            },
            onOpenTestImage = { vm.openTestImage(); route = AppRoute.Editor },
            onOpenAbout = { route = AppRoute.About },
        )

        AppRoute.SavedPhotos -> SavedPhotosScreen(
            records = vm.savedPhotos,
            enabled = !vm.busy && !vm.isExporting && !vm.isBatchExporting,
            onBack = { route = AppRoute.Home },
            onPickPhotos = { launchPhotoPicker(addMode = false) },
            onEdit = { vm.openPhotos(listOf(it)); route = AppRoute.Editor },
            onViewingStand = { uris ->
                vm.loadViewingPhotos(uris)
                route = AppRoute.ViewingStand
            },
            projects = vm.lightTableProjects.projects,
            onAddToProject = { uris, project -> vm.lightTableProjects.addUrisToProject(project, uris) },
            onEditSession = { session ->
                vm.restoreWorkbench(session)
                route = AppRoute.Editor
            },
            onRelinkSession = vm::relinkWorkbenchSource,
            onAddToActiveBatch = { uri ->
                vm.addPhotos(listOf(uri), openSelected = true)
                route = AppRoute.Editor
            },
            isInActiveBatch = { uri -> vm.photos.contains(uri) || uri == vm.currentUri },
            prepareVersionBoundary = vm::prepareVersionBoundary,
        )

        AppRoute.Editor -> {
            EditorScreen(
                vm = vm,
                onBackHome = { route = AppRoute.Home },
                onOpenFilmStocks = {
                    libraryStartsWithPaper = false
                    libraryVisit += 1
                    route = AppRoute.FilmStocks
                },
                onOpenPaperStocks = {
                    libraryStartsWithPaper = true
                    libraryVisit += 1
                    route = AppRoute.FilmStocks
                },
                viewingCanvasState = homeViewingCanvasState,
                homeStandEditRequest = homeStandEditRequest,
            )
        }

        AppRoute.ViewingStand -> GalleryScreen(
            vm = vm,
            onImport = {
                homeViewingPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onBack = { route = AppRoute.Home },
            onRemovePhoto = { uri ->
                val key = uri.toString()
                if (vm.viewingPhotos.any { it.first == key }) {
                    // Removes the photo only when its string key is in the viewing list. A URI can
                    // be in both the viewing list and the session, so each is checked separately.
                    vm.removeViewingPhoto(key)
                }
                if (vm.photos.contains(uri)) {
                    vm.removePhotoFromSession(uri)
                }
            },
            onEditPhoto = { uri ->
                val existingIndex = vm.photos.indexOf(uri)
                if (existingIndex >= 0) vm.selectPhoto(existingIndex) else vm.addPhotos(listOf(uri), openSelected = true)
                homeStandEditRequest += 1
                route = AppRoute.Editor
            },
            modifier = Modifier.fillMaxSize(),
            state = homeViewingCanvasState,
            backLabel = "返回首页",
        )

        // Keyed by the visit counter so each navigation here starts the screen from scratch.
        AppRoute.FilmStocks -> key(libraryVisit) {
            FilmStockScreen(
                vm = vm,
                onBack = { route = AppRoute.Editor },
                startWithPaperGallery = libraryStartsWithPaper,
            )
        }
        AppRoute.About -> AboutScreen(
            onBack = { route = AppRoute.Home },
            modifier = Modifier.fillMaxSize(),
        )
            }
        }
    }

    // Shown while EditStore reports a storage error. The retry button is disabled under the same
    // busy and export conditions as the saved photos screen.
    storageMessage?.let { message ->
        AlertDialog(
            onDismissRequest = EditStore::dismissStorageError,
            confirmButton = { TextButton(EditStore::dismissStorageError) { Text("继续编辑") } },
            dismissButton = {
                TextButton(
                    onClick = vm::retrySavedEdit,
                    enabled = !vm.busy && !vm.isExporting && !vm.isBatchExporting,
                ) { Text("静默重试") }
            },
            title = { Text("本地保存遇到问题") },
            text = { Text(message) },
        )
    }

    // Processing errors from the view model get their own dialog, which vm.dismissError clears.
    vm.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = vm::dismissError,
            confirmButton = { TextButton(vm::dismissError) { Text("知道了") } },
            title = { Text("处理没有完成") },
            text = { Text(message) },
        )
    }
    val activeProgress = vm.busy || vm.isExporting || vm.isBatchExporting
    // Registered after the navigation handler, so while it is enabled it takes precedence and
    // consumes back presses without changing the route.
    BackHandler(enabled = activeProgress) {
        // Ignore back presses while processing or exporting.
    }
}
