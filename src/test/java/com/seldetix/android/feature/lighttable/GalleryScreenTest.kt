/*
 * Drives the gallery screen under Robolectric against a real EditorViewModel with two generated
 * JPEGs imported, and checks wall gestures, the photo viewer, saved projects and table output.
 * Setup builds the photos, stubs free disk space and free memory, waits for the engine and the
 * import, and then hosts GalleryScreen with callbacks that only count calls or record their
 * arguments. The compose clock is manual, so every test steps the looper and frames itself through
 * waitUntil or frames. Draft-stand edits land on the shared FilmCanvasState `canvas`, while
 * project edits go through vm.lightTableProjects.
 */
package com.seldetix.android.feature.lighttable

import android.app.ActivityManager
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.R
import com.seldetix.android.core.model.TableOutputFormat
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaTheme
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse

import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The viewing stand and light-table projects on the app's view model, with two photos opened. */
@RunWith(RobolectricTestRunner::class)
class GalleryScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private lateinit var vm: EditorViewModel
    private lateinit var uris: List<Uri>
    private lateinit var extra: Uri
    /**
     * Passed to GalleryScreen as its state, so tests read draft-stand positions, zoom, pan,
     * rotations and undo history straight from it.
     */
    private val canvas = FilmCanvasState()
    /**
     * Each of these four fields records one GalleryScreen callback, so tests can assert that a
     * button fired its callback and with which photo.
     */
    private var imports = 0
    private var backs = 0
    private val edited = mutableListOf<Uri>()
    private val removed = mutableListOf<Uri>()
    private val projects get() = vm.lightTableProjects

    private fun text(id: Int) = rule.activity.getString(id)

    private fun jpeg(name: String, shade: Int, width: Int = 1200, height: Int = 800): Uri {
        val file = File(rule.activity.cacheDir, name)
        // By default large enough that a 2400-pixel table output has the detail its placements need.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Red rises by one every 5 columns, green by one every 4 rows, and blue is the fixed shade
        // that tells the files apart; for example, pixel (100, 40) with shade 40 becomes rgb(20,
        // 10, 40).
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, (x / 5 shl 16) or (y / 4 shl 8) or shade)
        ImageIO.write(image, "jpg", file)
        return Uri.fromFile(file)
    }

    /** The wall's node for the n-th photo (1-based), whose click opens the viewer. */
    private fun photo(n: Int) = rule.onNode(hasContentDescription("第 $n 张", substring = true))

    /** Runs the main looper and compose frames until [done]; progress bars never let compose idle. */
    private fun waitUntil(what: String = "", ms: Long = 30_000, done: () -> Boolean) {
        // The deadline uses wall-clock time, because background decoding and rendering run on real
        // threads while the looper's time is simulated.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each pass gives the looper 20 ms of simulated time and advances one compose frame,
            // then checks the condition, so a condition that is already true still costs one
            // frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeByFrame()
            if (done()) return
            // The short real sleep lets worker threads make progress between polls.
            Thread.sleep(5)
        }
        fail("timeout $what")
    }

    /**
     * Steps a fixed number of frames without a condition; by default 30 frames of 20 ms each let
     * sheets, dialogs and placement updates settle after a click.
     */
    private fun frames(count: Int = 30) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * Project operations and view-model work both have to finish before a test reads saved state.
     */
    private fun idle() = waitUntil("idle") { !projects.pending && !vm.busy }

    @Before
    fun openTwoPhotosOnTheStand() {
        uris = listOf(jpeg("stand-a.jpg", 40), jpeg("stand-b.jpg", 160))
        extra = jpeg("stand-c.jpg", 220)
        // Set before any content is composed, so time only moves through advanceTimeByFrame in the
        // helpers from the very first frame.
        rule.mainClock.autoAdvance = false
        // Table output checks free space before staging and publishing.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // Its full-size renders ask the activity manager for free memory first.
        shadowOf(rule.activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { availMem = 2048L shl 20; threshold = 256L shl 20 },
        )
        // Scoped to the activity, so GalleryScreen and the test share this exact instance.
        vm = ViewModelProvider(rule.activity)[EditorViewModel::class.java]
        // Photos are imported only once an engine exists and the view model is idle.
        waitUntil("engine") { vm.engine != null && !vm.busy }
        vm.importPhotos(uris)
        // Requiring a rendered image, and not only two photos, means the current photo has
        // finished its first render.
        waitUntil("photos") { vm.photos.size == 2 && vm.hasPhoto && vm.rendered != null && !vm.busy }
        rule.setContent {
            TheiaTheme {
                // onImport stands in for the picker by loading `extra` into the viewing set,
                // onRemovePhoto records the Uri and also removes it from the session, and
                // onEditPhoto only records the Uri.
                GalleryScreen(
                    vm,
                    onImport = { imports++; vm.loadViewingPhotos(listOf(extra)) },
                    onBack = { backs++ },
                    onRemovePhoto = { uri -> removed += uri; vm.removePhotoFromSession(uri) },
                    onEditPhoto = { edited += it },
                    modifier = Modifier.fillMaxSize(),
                    state = canvas,
                )
            }
        }
        // onAllNodes with fetchSemanticsNodes returns an empty list instead of throwing while the
        // node is missing, which makes it usable as a polling condition.
        waitUntil("stand") { rule.onAllNodes(hasContentDescription("第 2 张", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theStandShowsBothPhotosAndGoesBack() {
        photo(1).assertExists()
        photo(2).assertExists()
        // Exactly one back click must reach onBack.
        rule.onNodeWithContentDescription("返回暗房").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun addingFromThePickerPutsTheNewPhotoOnTheWall() {
        // The add button runs onImport, which loads `extra`, so a third wall node has to appear.
        rule.onNodeWithContentDescription(text(R.string.table_add)).performClick()
        assertEquals(1, imports)
        waitUntil("third") { rule.onAllNodes(hasContentDescription("第 3 张", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDragMovesThePhotoAsOneUndoStep() {
        // The drag is five moves of (12, 6), a total of (60, 30). A single undo must then remove
        // the stored position entirely and leave nothing else to undo.
        photo(1).performTouchInput {
            down(center)
            repeat(5) { moveBy(Offset(12f, 6f)) }
            up()
        }
        // Draft-stand positions are keyed by the photo's Uri string.
        val key = uris[0].toString()
        assertTrue(canvas.photoPositions.containsKey(key))
        assertTrue(canvas.canUndo)
        canvas.undo()
        assertFalse(canvas.canUndo)
        assertFalse(canvas.photoPositions.containsKey(key))
    }

    @Test
    fun snapJoinsTheNeighbourEdge() {
        // The snap action is found through its label substring; action() returns true when the
        // action was handled, and frames() then lets the move apply.
        val custom = photo(2).fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .first { it.label.contains("吸附") }
        assertTrue(custom.action())
        frames()
        val moved = canvas.photoPositions.getValue(uris[1].toString())
        // The first photo spans 4..174 on the wall; the second lands flush against it.
        assertEquals(174f, moved.x, 0.5f)
    }

    @Test
    fun zoomAndPanTheWall() {
        val wall = rule.onNodeWithContentDescription("照片墙")
        // The fingers start 40 px apart and end 160 px apart, a fourfold spread; the test only
        // requires zoom above 1.5, and one undo restores exactly 1.
        wall.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(80f, 0f), center + Offset(20f, 0f), center + Offset(80f, 0f)) }
        assertTrue(canvas.zoom > 1.5f)
        canvas.undo()
        assertEquals(1f, canvas.zoom)
        // A scroll of -40 on x ends as a pan of +40, so the wall's scroll handler negates the
        // delta.
        wall.performSemanticsAction(SemanticsActions.ScrollBy) { it(-40f, 0f) }
        assertEquals(40f, canvas.pan.x, 0.01f)
    }

    @Test
    fun theViewerSwitchesPagesTogglesTheLightAndUsesTheLoupe() {
        // The OnClick semantics action opens the viewer, and the close button being shown proves
        // the viewer opened.
        photo(1).performSemanticsAction(SemanticsActions.OnClick)
        frames()
        rule.onNodeWithContentDescription(text(R.string.table_close)).assertIsDisplayed()
        // Matching both the content description and a click action picks the clickable thumbnail
        // of the second item; the second file's name must then be shown.
        rule.onNode(hasContentDescription("第 2 幅作品") and hasClickAction()).performClick()
        frames()
        rule.onNodeWithText("stand-b.jpg").assertIsDisplayed()
        // The viewer starts with the light on; the stand-light toggle turns it off, and
        // stand-loupe brings up the photo-loupe node.
        assertTrue(canvas.lightOn)
        rule.onNodeWithTag("stand-light").performClick()
        assertFalse(canvas.lightOn)
        rule.onNodeWithTag("stand-loupe").performClick()
        frames()
        rule.onNodeWithTag("photo-loupe").assertExists()
    }

    @Test
    fun editFromTheViewerGoesToTheEditor() {
        photo(2).performSemanticsAction(SemanticsActions.OnClick)
        frames()
        rule.onNodeWithTag("stand-edit").performClick()
        // Only the second photo's Uri is recorded; the callback does nothing else, so no
        // navigation happens.
        assertEquals(listOf(uris[1]), edited)
    }

    @Test
    fun removeFromTheViewerLeavesOnePhoto() {
        photo(1).performSemanticsAction(SemanticsActions.OnClick)
        frames()
        rule.onNodeWithContentDescription(text(R.string.table_remove)).performClick()
        // The Uri is recorded before the view model removes the photo, and the wait covers that
        // asynchronous removal before the viewer falls back to the remaining photo, stand-b.
        assertEquals(listOf(uris[0]), removed)
        waitUntil { vm.photos.size == 1 }
        frames()
        rule.onNodeWithText("stand-b.jpg").assertIsDisplayed()
    }

    /** Saves the stand's photos as a new project through the naming dialog. */
    private fun createProject(name: String) {
        // The toolbar save button, found by its content description, opens the naming dialog; the
        // dialog's confirm button is then matched by its text together with a click action.
        rule.onNodeWithContentDescription(text(R.string.table_save)).performClick()
        frames()
        // The dialog's single editable field receives the name.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        frames()
        rule.onNode(hasText(text(R.string.table_save)) and hasClickAction()).performClick()
        // Done once the store reports this name as the current project and no operation is
        // pending.
        waitUntil("project") { projects.current?.name == name && !projects.pending }
        frames()
    }

    /** The project list's entry for the open project. */
    private fun summary() = projects.projects.first { it.id == projects.current!!.id }

    @Test
    fun createAndSaveAProject() {
        createProject("Trip")
        // A new project takes both stand photos as members.
        assertEquals(2, projects.canvas.members.size)
        photo(1).performTouchInput { down(center); repeat(4) { moveBy(Offset(10f, 10f)) }; up() }
        assertTrue(projects.dirty)
        rule.onNodeWithContentDescription(text(R.string.table_save)).performClick()
        idle()
        assertFalse(projects.dirty)
        // The expected revision of 2 counts the creation and this one explicit save.
        assertEquals(2L, projects.current!!.revision)
    }

    @Test
    fun undoAndRedoAMoveOnTheProject() {
        createProject("Moves")
        // The moved scene is captured so redo can be checked against it by equality.
        photo(2).performTouchInput { down(center); repeat(4) { moveBy(Offset(-10f, 8f)) }; up() }
        val moved = projects.canvas.scene()
        rule.onNodeWithContentDescription(text(R.string.table_undo)).performClick()
        // Undoing the single move returns to the saved state, so the project is no longer dirty.
        assertFalse(projects.dirty)
        rule.onNodeWithContentDescription(text(R.string.table_redo)).performClick()
        assertEquals(moved, projects.canvas.scene())
    }

    @Test
    fun renameReopenAndDeleteAProject() {
        createProject("Walk")
        val saved = projects.canvas.scene()
        // Renaming takes an empty callback; idle() waits for the store to finish instead.
        projects.rename(summary(), "Journey") {}
        idle()
        assertEquals("Journey", projects.current!!.name)
        projects.close()
        // The summary is looked up by its new name after closing, and the same summary later
        // serves for the delete.
        val journey = projects.projects.first { it.name == "Journey" }
        projects.open(journey)
        idle()
        assertEquals(saved.items, projects.canvas.scene().items)
        projects.delete(summary()) {}
        idle()
        // Deleting the project that is still open is refused with the in-use error; after close(),
        // the delete removes it from the list.
        assertEquals(text(R.string.table_in_use), projects.error)
        projects.close(); projects.delete(journey) {}
        idle()
        assertTrue(projects.projects.none { it.id == journey.id })
    }

    @Test
    fun savedPhotosAreAddedToAProject() {
        createProject("Album")
        // Adding `extra` to the open project must give its scene three items and put a third photo
        // on the wall.
        projects.addUrisToProject(summary(), listOf(extra))
        idle()
        frames()
        assertEquals(3, projects.current!!.scene.items.size)
        photo(3).assertExists()
    }

    @Test
    fun thePlacementSheetRotatesScalesFlipsAndSwitchesUnits() {
        createProject("Place")
        // Later lookups use the first member's id, because scene items and members share ids.
        val key = projects.canvas.members.first().id
        val actions = photo(1).fetchSemanticsNode().config[SemanticsActions.CustomActions]
        actions.first { it.label == "调整摆放" }.action()
        frames()
        rule.onNodeWithText(text(R.string.table_place)).assertIsDisplayed()
        // The rotation slider is found by its -180..180 range and the scale slider by
        // TableTransform's scale range; each is set through SetProgress, as a screen reader would
        // do.
        rule.onNode(SemanticsMatcher("rotation") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == -180f..180f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        rule.onNode(SemanticsMatcher("scale") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == TableTransform.MIN_SCALE..TableTransform.MAX_SCALE })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        frames()
        rule.onNodeWithText(text(R.string.table_flip)).performClick()
        frames()
        rule.onNodeWithText(text(R.string.table_units)).performClick()
        frames()
        val placed = projects.canvas.scene().items.first { it.id == key }
        val member = projects.canvas.members.first { it.id == key }
        assertEquals(45f, placed.rotation, 0.01f)
        // A scale of 2 doubles the member's stored width in the scene item, for example from 170
        // to 340.
        assertEquals(member.width * 2f, placed.width, 0.01f)
        assertTrue(placed.flipped)
        // The units button switches the canvas to millimetres.
        assertTrue(projects.canvas.millimeters)
    }

    @Test
    fun theDraftPlacementSheetRotatesAStandPhoto() {
        val actions = photo(1).fetchSemanticsNode().config[SemanticsActions.CustomActions]
        actions.first { it.label == "调整摆放" }.action()
        frames()
        rule.onNode(SemanticsMatcher("rotation") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == -180f..180f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        frames()
        // On the draft stand the same sheet writes into canvas.rotations, keyed by the Uri string,
        // and one undo removes the entry.
        assertEquals(30f, canvas.rotations.getValue(uris[0].toString()), 0.01f)
        canvas.undo()
        assertFalse(canvas.rotations.containsKey(uris[0].toString()))
    }

    /** The output sheet's node with [label], scrolled into view. */
    private fun output(label: String): SemanticsNodeInteraction {
        // Scrolling needs frames, and nothing on the sheet animates forever while it is idle.
        rule.mainClock.autoAdvance = true
        // onNode fails when more than one node matches, so the output sheet has to be the only
        // node offering scroll-to-node.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.mainClock.autoAdvance = false
        return rule.onNodeWithText(label)
    }

    /** Opens the output sheet from the toolbar and waits for its preview. */
    private fun openOutput() {
        rule.onNodeWithContentDescription(text(R.string.table_output)).performClick()
        // Waits until the view model has built an output request and its preview is no longer
        // pending.
        waitUntil("output") { vm.tableOutput.request != null && !vm.tableOutput.previewPending }
        frames()
    }

    @Test
    fun tableOutputToPngWithTitleAndNumbers() {
        openOutput()
        // Turning on numbers also fills in the default title.
        output(text(R.string.table_output_numbers)).performClick()
        assertTrue(vm.tableOutput.options.numbered)
        assertEquals(text(R.string.table_output_default_title), vm.tableOutput.options.title)
        frames()
        output(text(R.string.table_output_save)).performClick()
        // Rendering at full size can take longer, so this wait allows 60 s and ends on either a
        // result or an error.
        waitUntil(ms = 60_000) { vm.tableOutput.result != null || vm.tableOutput.error != null }
        assertEquals(null, vm.tableOutput.error)
        frames()
        // The success message is matched by substring, since it carries more text than the
        // resource string.
        rule.onNodeWithText(text(R.string.table_output_success), substring = true).assertExists()
    }

    @Test
    fun tableOutputToJpeg() {
        openOutput()
        // The format option is clicked by its literal label.
        output("JPEG").performClick()
        assertEquals(TableOutputFormat.JPEG, vm.tableOutput.options.format)
        frames()
        output(text(R.string.table_output_save)).performClick()
        waitUntil(ms = 60_000) { vm.tableOutput.result != null || vm.tableOutput.error != null }
        assertEquals(null, vm.tableOutput.error)
    }

    @Test
    fun tableOutputRefusesAPhotoWithTooLittleDetail() {
        // A 640×480 photo, smaller than the 1200×800 default, joins the stand as the third photo,
        // so the save must fail with the detail-refusal message.
        vm.loadViewingPhotos(listOf(jpeg("small.jpg", 90, 640, 480)))
        waitUntil("small") { rule.onAllNodes(hasContentDescription("第 3 张", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        openOutput()
        output(text(R.string.table_output_save)).performClick()
        waitUntil(ms = 60_000) { vm.tableOutput.result != null || vm.tableOutput.error != null }
        frames()
        rule.onNodeWithText("照片细节不足以输出这个尺寸", substring = true).assertExists()
    }

    @Test
    fun tableOutputCancel() {
        openOutput()
        run {
            // Submitting directly and cancelling in the same step makes sure the cancel lands
            // while isExporting is still true.
            vm.tableOutput.submit(vm)
            assertTrue(vm.isExporting)
            vm.cancelTableProjectExport()
        }
        waitUntil(ms = 60_000) { !vm.isExporting }
        // A cancelled export ends quietly: nothing is published and no error is shown.
        assertEquals(null, vm.tableOutput.result)
        assertEquals(null, vm.tableOutput.error)
    }
}
