/*
 * Tests the saved-photos library through a real EditorViewModel and the SavedPhotosController it
 * exposes as savedPhotos. Setup writes two 48×32 JPEGs and gives each a separate edit. It calls
 * prepareVersionBoundary after each edit and waits until EditStore counts two saved photos before
 * composing SavedPhotosScreen. The screen's callbacks record into the list fields and, where the
 * app would, forward to the view model. The compose clock is set not to advance by itself, so
 * every wait goes through waitUntil and frames, which run the Robolectric main looper and step
 * compose frames by hand. Tests either click the screen by resource text or call controller
 * methods on the UI thread, then wait for idle(), when no load, organisation or selection work is
 * pending.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.R
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.PhotoOrganization
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.TableProjectSummary
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaTheme
import java.awt.image.BufferedImage
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The saved-photos library on the app's view model and its controller, starting from two photos edited and saved. */
@RunWith(RobolectricTestRunner::class)
class SavedPhotosScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private lateinit var vm: EditorViewModel
    private lateinit var records: SavedPhotosController
    private lateinit var first: Uri
    private lateinit var second: Uri
    /**
     * The only light-table project offered to the screen; its name "Wall" is what
     * addsTheSelectionToALightTableProject clicks.
     */
    private val project = TableProjectSummary("p1", "Wall", 1, 1)
    /**
     * Each list records the URIs passed to one screen callback, so tests can check what a click
     * handed on.
     */
    private val opened = mutableListOf<Uri>()
    private val edited = mutableListOf<Uri>()
    private val viewing = mutableListOf<Uri>()
    private val projectUris = mutableListOf<Uri>()
    /**
     * Set by onEditSession with the session the restore action passed.
     */
    private var restored: SavedEditSession? = null

    /**
     * Formats strings through the activity's resources, so expectations match whatever text the
     * screen shows.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * first throws NoSuchElementException when the URI is not in the loaded list, so it must only
     * be used once the list holds that photo.
     */
    private fun photo(uri: Uri): SavedPhoto = records.photos.first { it.uri == uri.toString() }
    /**
     * The controller is idle only when the list, the organisation sheet and the selection all have
     * no work pending.
     */
    private fun idle() = !records.loading && !records.organization.pending && !records.selection.pending

    /**
     * Each of three rounds runs 20 ms of main-looper time and then one compose frame, so posted
     * work and the recomposition it causes take turns.
     */
    private fun frames() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * Runs the main looper and compose frames by hand until [done], then lets the screen settle:
     * the list's progress bar never idles, so the clock does not advance on its own.
     */
    private fun waitUntil(what: String = "", ms: Long = 20_000, done: () -> Boolean) {
        // The timeout is measured on the wall clock, 20 s by default, because the compose clock
        // only moves when frames() advances it.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            frames()
            // On success a further frames() runs, so the screen recomposes with the state that met
            // the condition.
            if (done()) return frames()
            // The short sleep gives background work time to finish between checks.
            Thread.sleep(5)
        }
        fail("timeout $what")
    }

    private fun jpeg(name: String, shade: Int): Uri {
        val file = File(rule.activity.cacheDir, name)
        val image = BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB)
        // Red rises with x (x × 5, at most 235) and green with y (y × 7, at most 217), while blue
        // is the fixed shade, so the two files differ in blue, 40 against 160.
        for (y in 0 until 32) for (x in 0 until 48) image.setRGB(x, y, (x * 5 shl 16) or (y * 7 shl 8) or shade)
        // ImageIO writes the JPEG on the JVM directly, without Android's Bitmap encoder.
        ImageIO.write(image, "jpg", file)
        return Uri.fromFile(file)
    }

    @Before
    fun twoPhotosEditedAndSaved() {
        val context = rule.activity
        first = jpeg("first.jpg", 40)
        second = jpeg("second.jpg", 160)
        // Turned off before any content is set, so frames only advance through frames().
        rule.mainClock.autoAdvance = false
        // A factory per test: the shared default one keeps the first test's Application.
        vm = ViewModelProvider(rule.activity, ViewModelProvider.AndroidViewModelFactory(rule.activity.application))[EditorViewModel::class.java]
        // Import is issued only once the engine exists and the model is idle.
        waitUntil("engine") { vm.engine != null && !vm.busy }
        vm.importPhotos(listOf(first, second))
        // paramsUri matching the first photo means its parameters are loaded, so the exposure
        // change below applies to it.
        waitUntil("first photo") { vm.currentUri == first && vm.paramsUri == first && !vm.busy }
        vm.params.exposureEv = 0.5f
        // Marks the edit before moving on, which together with the wait below gets it into
        // EditStore.
        vm.prepareVersionBoundary()
        vm.nextPhoto()
        waitUntil("second photo") { vm.currentUri == second && vm.paramsUri == second && !vm.busy }
        vm.params.contrast = 0.2f
        vm.prepareVersionBoundary()
        // Saving happens off this thread, so the test polls the store until both photos are
        // counted.
        waitUntil("both saved") { EditStore.savedPhotoCount(context) == 2L }
        records = vm.savedPhotos
        rule.setContent {
            TheiaTheme {
                SavedPhotosScreen(
                    records = records,
                    enabled = true,
                    onBack = {},
                    onPickPhotos = {},
                    onAddToActiveBatch = { opened += it; vm.addPhotos(listOf(it)) },
                    onViewingStand = { viewing += it; vm.loadViewingPhotos(it) },
                    projects = listOf(project),
                    onAddToProject = { uris, _ -> projectUris += uris },
                    onEditSession = { restored = it; vm.restoreWorkbench(it) },
                    onRelinkSession = vm::relinkWorkbenchSource,
                    onEdit = { edited += it },
                    isInActiveBatch = { uri -> vm.photos.contains(uri) || uri == vm.currentUri },
                    prepareVersionBoundary = vm::prepareVersionBoundary,
                )
            }
        }
        // The screen loads on its own; tests start only once both photos are listed and nothing is
        // pending.
        waitUntil("list") { records.photos.size == 2 && idle() }
    }

    @After
    fun closeStore() = EditStore.closeForTests(rule.activity)

    @Test
    fun listShowsThePhotosWithThumbnailsAndLoadsMore() {
        rule.onNodeWithText("first.jpg").assertExists()
        rule.onNodeWithText("second.jpg").assertExists()
        waitUntil { records.thumbnails.size == 2 }
        // Sixty more saves with default parameters make 62 saved photos.
        repeat(60) { EditStore.save(rule.activity, Uri.fromFile(File(rule.activity.cacheDir, "extra$it.jpg")), EditorParams()) }
        rule.runOnUiThread { records.refresh() }
        // With 62 saved, the list holds 60 and reports more to load.
        waitUntil { records.photos.size == 60 && records.hasMore && idle() }
        // Scrolling needs frames as it goes; nothing animates once the list has loaded.
        rule.mainClock.autoAdvance = true
        // The load-more button sits at the end of the list, so it is scrolled into view before
        // being clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Weitere Fotos laden"))
        // Back to manual frames, so the rest of the test keeps stepping the clock itself.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Weitere Fotos laden").performClick()
        frames()
        // The second load brings the remaining 2: 60 + 2 = 62, with nothing further to load.
        waitUntil { records.photos.size == 62 && !records.hasMore }
    }

    @Test
    fun filtersByAlbumRatingUnratedAndLabel() {
        val context = rule.activity
        val album = EditStore.createPhotoAlbum(context, "Trips")
        val id = photo(first).assetId
        // Gives the first photo rating 4, the red label and the new album, passing its current
        // organisation as the old value.
        EditStore.savePhotoOrganization(context, id, EditStore.photoOrganization(context, id), PhotoOrganization(4, PhotoLabel.RED, setOf(album.id)))
        // Applies a filter directly on the controller and waits until exactly the expected photo
        // is listed.
        fun shows(filter: PhotoLibraryFilter, expected: Uri) {
            rule.runOnUiThread { records.applyFilter(filter) }
            waitUntil { idle() && records.photos.map { it.uri } == listOf(expected.toString()) }
        }
        rule.runOnUiThread { records.refresh() }
        // The refresh picks up the album created straight in the store.
        waitUntil { records.organization.albums.size == 1 && idle() }
        rule.onNodeWithText(text(R.string.library_filters)).performClick()
        frames()
        rule.onNodeWithText("Trips").performClick()
        frames()
        rule.mainClock.autoAdvance = true
        // Scrolls only inside the dialog, so the library list behind it is not the node scrolled.
        rule.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(text(R.string.library_filter_apply)))
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(text(R.string.library_filter_apply)).performClick()
        waitUntil { idle() && records.photos.map { it.uri } == listOf(first.toString()) }
        // Choosing the album in the dialog sets a filter with nothing but that album.
        assertEquals(PhotoLibraryFilter(albumId = album.id), records.filter)
        // Rating 4 passes a minimum of 3, so only the first photo shows; only the second has no
        // rating; only the first carries the red label.
        shows(PhotoLibraryFilter(minimumRating = 3), first)
        shows(PhotoLibraryFilter(unratedOnly = true), second)
        shows(PhotoLibraryFilter(label = PhotoLabel.RED), first)
        rule.onNodeWithText("second.jpg").assertDoesNotExist()
    }

    @Test
    fun tappingAPhotoOpensItInTheEditor() {
        rule.onNodeWithText("first.jpg").performClick()
        frames()
        // Tapping a row hands its URI to onAddToActiveBatch, once and for the first photo only.
        waitUntil { opened == listOf(first) }
    }

    @Test
    fun selectsSelectsAllAndRemovesFromTheList() {
        rule.onNodeWithText(text(R.string.photos_select)).performClick()
        frames()
        rule.onNodeWithText("first.jpg").performClick()
        frames()
        // The selection is keyed by asset id, not by URI.
        assertEquals(setOf(photo(first).assetId), records.selection.selected.keys)
        rule.onNodeWithText(text(R.string.photos_select_all, 2)).performClick()
        frames()
        waitUntil { records.selection.selected.size == 2 && idle() }
        // The remove button opens a confirmation, and the second click on the remove text confirms
        // it.
        rule.onNodeWithText(text(R.string.photos_remove_count, 2)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.photos_remove)).performClick()
        frames()
        waitUntil { records.photos.isEmpty() && idle() }
        // Removal reaches the store, not just the shown list.
        assertEquals(0L, EditStore.savedPhotoCount(rule.activity))
    }

    /**
     * Enters selection mode and selects both photos through the screen, waiting until the
     * selection is settled.
     */
    private fun selectAll() {
        rule.onNodeWithText(text(R.string.photos_select)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.photos_select_all, 2)).performClick()
        frames()
        waitUntil { records.selection.selected.size == 2 && idle() }
    }

    @Test
    fun addsTheSelectionToAnAlbum() {
        EditStore.createPhotoAlbum(rule.activity, "Trips")
        rule.runOnUiThread { records.refresh() }
        waitUntil { records.organization.albums.size == 1 && idle() }
        selectAll()
        rule.onNodeWithText("相册").performClick()
        frames()
        rule.onNodeWithText("Trips").performClick()
        frames()
        // The album's stored count shows both selected photos were added to it.
        waitUntil { EditStore.photoAlbums(rule.activity).single().count == 2L && idle() }
    }

    @Test
    fun addsTheSelectionToTheViewingStand() {
        selectAll()
        rule.onNodeWithText("看片").performClick()
        frames()
        assertEquals(setOf(first, second), viewing.toSet())
        // Sending the selection to the viewing stand also ends selection mode.
        assertTrue(!records.selection.active)
    }

    @Test
    fun addsTheSelectionToALightTableProject() {
        selectAll()
        rule.onNodeWithText("接片").performClick()
        frames()
        rule.onNodeWithText("Wall").performClick()
        frames()
        // Picking the project passes both selected URIs to onAddToProject.
        assertEquals(setOf(first, second), projectUris.toSet())
    }

    @Test
    fun ratesAndLabelsAPhoto() {
        // Each row's action menu is found by a content description formatted with the file name.
        rule.onNodeWithContentDescription(text(R.string.photos_source_actions, "first.jpg")).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_organize)).performClick()
        // Opening organise sets the controller's target, which shows the rating and label sheet.
        waitUntil { records.organization.target != null && idle() }
        rule.onNodeWithContentDescription(text(R.string.library_rating_action, 5)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_label_blue)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_save)).performClick()
        // Saving clears the target; the reloaded row must then carry rating 5 and the blue label.
        waitUntil { records.organization.target == null && idle() && photo(first).rating == 5 }
        assertEquals(PhotoLabel.BLUE, photo(first).label)
    }

    @Test
    fun editsAPhotosMetadata() {
        // What a row's edit sets: the metadata target, which opens the rating and label sheet.
        rule.runOnUiThread { records.organization.metadataTarget = photo(first) }
        waitUntil { records.organization.target != null && idle() }
        rule.onNodeWithContentDescription(text(R.string.library_rating_action, 3)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_save)).performClick()
        waitUntil { records.organization.target == null && idle() }
        // Reads from the store directly, so the check covers the saved rating and not only
        // controller state.
        assertEquals(3, EditStore.photoOrganization(rule.activity, photo(first).assetId).rating)
    }

    @Test
    fun deletesAPhotoFromItsMenu() {
        rule.onNodeWithContentDescription(text(R.string.photos_source_actions, "first.jpg")).performClick()
        frames()
        rule.onNodeWithText(text(R.string.photos_remove)).performClick()
        // The first remove click from the menu only asks for confirmation.
        waitUntil { records.selection.confirming }
        rule.onNodeWithText(text(R.string.photos_remove)).performClick()
        frames()
        waitUntil { records.photos.map { it.uri } == listOf(second.toString()) && idle() }
        // Only the second photo stays, both in the list and in the store.
        assertEquals(1L, EditStore.savedPhotoCount(rule.activity))
    }

    @Test
    fun createsRenamesAndDeletesAlbums() {
        val organization = records.organization
        rule.onNodeWithContentDescription(text(R.string.photos_source_actions, "first.jpg")).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_organize)).performClick()
        waitUntil { organization.target != null && idle() }
        rule.onNodeWithText(text(R.string.library_album_manage)).performClick()
        waitUntil { organization.albumManager && idle() }
        rule.onNodeWithText(text(R.string.library_album_create)).performClick()
        frames()
        // The dialog has one editable field, so it is found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement("Trips")
        frames()
        rule.onNodeWithText(text(R.string.action_save)).performClick()
        waitUntil { organization.albums.map { it.name } == listOf("Trips") && idle() }
        rule.onNodeWithContentDescription(text(R.string.library_album_rename_action, "Trips")).performClick()
        frames()
        rule.onNode(hasSetTextAction()).performTextReplacement("Travel")
        frames()
        rule.onNodeWithText(text(R.string.action_save)).performClick()
        waitUntil { organization.albums.map { it.name } == listOf("Travel") && idle() }
        // Creating "travel" while "Travel" exists is reported as a duplicate, so album names are
        // compared regardless of case.
        rule.runOnUiThread { organization.createAlbum("travel") {} }
        waitUntil { organization.error == text(R.string.library_album_duplicate) }
        rule.onNodeWithContentDescription(text(R.string.library_album_delete_action, "Travel")).performClick()
        frames()
        rule.onNodeWithText(text(R.string.library_delete)).performClick()
        waitUntil { organization.albums.isEmpty() && idle() }
    }

    @Test
    fun createsRenamesOpensAndDeletesEditVersions() {
        val versions = records.versions
        rule.runOnUiThread { versions.open(photo(first)) }
        // Opening a photo's versions lists one entry before any is saved.
        waitUntil { versions.versions.size == 1 && !versions.pending }
        rule.onNodeWithText(text(R.string.versions_save_current)).performClick()
        frames()
        rule.onNode(hasSetTextAction()).performTextReplacement("Warm")
        frames()
        rule.onNodeWithText(text(R.string.action_save)).performClick()
        waitUntil { versions.versions.size == 2 && !versions.pending }
        // Saving the version closes the name dialog.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        rule.runOnUiThread { versions.rename(versions.versions[1], "Warmer") {} }
        waitUntil { versions.versions[1].name == "Warmer" && !versions.pending }
        val warmer = versions.versions[1]
        rule.onNodeWithContentDescription("Open Warmer").performClick()
        frames()
        // Opening a version passes its editUri to onEdit and clears the controller's photo.
        waitUntil { edited == listOf(warmer.editUri) && versions.photo == null }
        rule.runOnUiThread { versions.open(photo(first)) }
        waitUntil { versions.versions.size == 2 && !versions.pending }
        rule.runOnUiThread { versions.delete(versions.versions[1], { false }) {} }
        // After the delete, only the first entry remains.
        waitUntil { versions.versions.size == 1 && !versions.pending }
    }

    @Test
    fun checksAPhotosSource() {
        rule.onNodeWithContentDescription(text(R.string.photos_source_actions, "first.jpg")).performClick()
        frames()
        rule.onNodeWithText(text(R.string.photos_check_source)).performClick()
        frames()
        rule.onNode(hasText(text(R.string.photos_check_title)) and hasAnyAncestor(isDialog())).assertExists()
        rule.onNode(hasText(text(R.string.photos_check_cancel)) and hasAnyAncestor(isDialog())).assertExists()
        // Each dialog button is matched inside the dialog only.
        rule.onNode(hasText(text(R.string.photos_check_begin)) and hasAnyAncestor(isDialog())).performClick()
        waitUntil { records.sourceMessage == text(R.string.photos_source_checked) && idle() }
        assertNotNull(photo(first).sourceSha256)
        // The hash is checked both on the loaded row and on the stored record.
        assertNotNull(EditStore.savedPhoto(rule.activity, photo(first).assetId)!!.sourceSha256)
    }

    @Test
    fun relinksAMovedSource() {
        // The source is checked first, as in checksAPhotosSource, before the file is moved.
        rule.runOnUiThread { records.checkSource(photo(first)) }
        waitUntil { records.sourceMessage == text(R.string.photos_source_checked) && idle() }
        val moved = File(rule.activity.filesDir, "moved.jpg")
        // Moving the file out of the cache directory leaves the stored URI pointing at nothing.
        assertTrue(File(first.path!!).renameTo(moved))
        val target = Uri.fromFile(moved)
        var relinked: Pair<Uri, Uri>? = null
        rule.runOnUiThread {
            // prepareRelink and relink run in one UI-thread block, so the relink applies to the
            // photo just prepared.
            records.prepareRelink(photo(first))
            records.relink(target, { from, to -> relinked = from to to })
        }
        waitUntil { records.sourceMessage == text(R.string.photos_source_relinked) && idle() }
        assertEquals(first to target, relinked)
        // The list must hold the photo under its new URI after the relink.
        assertTrue(records.photos.any { it.uri == target.toString() })
    }

    @Test
    fun restoresTheSavedWorkbenchSession() {
        // Opening only the second photo replaces the batch, and the saved session follows it.
        vm.openPhotos(listOf(second))
        waitUntil("one photo") { vm.photos == listOf(second) && !vm.busy }
        rule.runOnUiThread { records.refresh() }
        waitUntil("saved session") { records.savedSession?.photos == listOf(second.toString()) && idle() }
        // Overwrites the stored session with both photos, the first as current, so the restore
        // below has two photos to bring back.
        EditStore.saveSession(rule.activity, SavedEditSession(listOf(first.toString(), second.toString()), first.toString(), emptySet()))
        rule.runOnUiThread { records.refresh() }
        waitUntil("both in session") { records.savedSession?.photos?.size == 2 && idle() }
        rule.onNodeWithText(text(R.string.photos_session_restore_action)).performClick()
        frames()
        // The restore passes the session to onEditSession, and the model then holds both photos in
        // their saved order.
        waitUntil("restored") { restored?.photos?.size == 2 && vm.photos == listOf(first, second) }
    }
}
