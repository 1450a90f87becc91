/*
 * Tests the film and paper library screen against a real EditorViewModel. Setup draws a 48×32
 * gradient bitmap and saves it as a JPEG. It waits for the model's film list before importing the
 * JPEG, then waits until a render exists and no preview work runs before composing
 * FilmStockScreen. The screen sits inside key(visit), so raising visit drops its remembered state
 * and composes it afresh, starting on the gallery that paperGallery selects. await runs the main
 * looper inside compose's waitUntil and, on timeout, reports the model's busy flag, photo state,
 * error and log.
 */
package com.seldetix.android.feature.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.FilmFilter
import com.seldetix.android.R
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The film and paper library on the app's view model, with a small JPEG opened as the photo picker would. */
@RunWith(RobolectricTestRunner::class)
class FilmStockScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private lateinit var vm: EditorViewModel
    /**
     * Counts onBack calls, so backKeepsTheChoice can check exactly one.
     */
    private var backs = 0
    /**
     * Held as compose state, so a change is read by the recomposition that the visit key forces.
     */
    private var paperGallery by mutableStateOf(false)
    private var visit by mutableIntStateOf(0)

    private fun text(id: Int) = rule.activity.getString(id)
    private fun preview() = rule.onNodeWithContentDescription(text(R.string.stock_photo_preview))
    /**
     * Matches a node whose state description equals the given string resource.
     */
    private fun hasState(id: Int) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, text(id))
    /**
     * Requiring the Selected key keeps only selectable tiles, not other nodes described by the
     * same name.
     */
    private fun tile(name: String) = rule.onNode(hasContentDescription(name) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
    /**
     * The photo is settled when it is open and rendered with no load or preview work running.
     */
    private fun settled() = vm.hasPhoto && vm.rendered != null && !vm.busy && !vm.previewWorkRunning

    private fun await(condition: () -> Boolean) = try {
        // waitUntil only sleeps between checks, so the main looper (posts, render delays) is run here.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }
    } catch (e: ComposeTimeoutException) {
        // The timeout becomes an AssertionError carrying the model's state and log, so a stuck
        // render shows why.
        throw AssertionError("busy=${vm.busy} photo=${vm.hasPhoto} ${vm.errorMessage}\n${vm.log}", e)
    }

    @Before
    fun openPhotoAndShowLibrary() {
        val jpeg = File(rule.activity.cacheDir, "library-test.jpg")
        val photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)
        // Red rises with x (x × 5) and green with y (y × 7) over a fixed blue of 90.
        for (y in 0 until 32) for (x in 0 until 48) photo.setPixel(x, y, Color.rgb(x * 5, y * 7, 90))
        jpeg.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        vm = ViewModelProvider(rule.activity)[EditorViewModel::class.java]
        // The editor takes an import once its engine is up, as after the app's start.
        await { !vm.busy && vm.films.isNotEmpty() }
        // The JPEG is passed as a file URI, as the photo picker would pass its result.
        vm.importPhotos(listOf(Uri.fromFile(jpeg)))
        await { settled() }
        rule.setContent {
            TheiaTheme { key(visit) { FilmStockScreen(vm, onBack = { backs++ }, startWithPaperGallery = paperGallery) } }
        }
    }

    /** Clicks the tile of [id] in the shown list and waits for the new photo render. */
    private fun choose(id: String, name: String, list: String) {
        // Kept so the wait can tell a new render from the old one.
        val before = vm.rendered
        // The list is lazy, so the tile is scrolled to by its item key before it can be clicked.
        rule.onNodeWithContentDescription(list).performScrollToKey(id)
        tile(name).performClick()
        // Identity, not equality, is compared, so any new render object counts even if its pixels
        // match.
        await { settled() && vm.rendered !== before }
        assertNotSame(before, vm.rendered)
    }

    /** Draws the window once the shown tiles' artwork is decoded and saves it under target/. */
    private fun screenshot(name: String) {
        // Only films whose tile is present now need their artwork loaded.
        val shown = vm.films.filter { rule.onAllNodes(hasContentDescription(it.name)).fetchSemanticsNodes().isNotEmpty() }
        // Waits until each shown tile's artwork is in the StockArtworkImages cache, so the
        // screenshot does not catch placeholders.
        await { shown.all { stockArtworkResource(it.id)?.let(StockArtworkImages::cached) != null } }
        rule.runOnIdle {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the whole window into a bitmap of its size; the PNG goes to target/ under the
            // working directory.
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun filmAndPaperLibrariesOpen() {
        rule.onNodeWithContentDescription("胶片列表").assertIsDisplayed()
        rule.onNodeWithText("${vm.films.size} 款胶片").assertIsDisplayed()
        screenshot("film-stock-screen.png")
        // Setting both in one idle block recomposes a fresh screen that starts on the paper
        // gallery.
        rule.runOnIdle { paperGallery = true; visit++ }
        rule.onNodeWithContentDescription("相纸列表").assertIsDisplayed()
        // Only papers StockCatalog lets the current film print on are counted.
        val papers = vm.papers.count { StockCatalog.canPrint(vm.params.filmId, it.id) }
        rule.onNodeWithText("$papers 款兼容材料").assertIsDisplayed()
    }

    @Test
    fun filterShowsOnlyThatCategory() {
        rule.onNodeWithText(FilmFilter.Monochrome.label).performClick()
        val mono = vm.films.filter { it.monochrome }
        assertTrue(mono.isNotEmpty())
        rule.onNodeWithText("${mono.size} 款胶片").assertIsDisplayed()
        for (film in vm.films) {
            // substring = false counts only tiles named exactly after the film, so one name inside
            // another does not match.
            val tiles = rule.onAllNodes(hasContentDescription(film.name, substring = false)).fetchSemanticsNodes()
            // With the monochrome filter, each monochrome film has one tile and every other film
            // none.
            assertEquals(film.name, if (film.monochrome) 1 else 0, tiles.size)
        }
    }

    @Test
    fun choosingAFilmRerendersThePhoto() {
        // A colour film other than the current one, so choosing it changes the parameters.
        val film = vm.films.first { it.id != vm.params.filmId && !it.monochrome }
        choose(film.id, film.name, "胶片列表")
        assertEquals(film.id, vm.params.filmId)
        // After the film changes, the chosen paper is still one the film can print on.
        assertTrue(StockCatalog.canPrint(film.id, vm.params.paperId))
        // The name appears on more than one node; the last one is checked.
        rule.onAllNodesWithText(film.name).onLast().assertIsDisplayed()
    }

    @Test
    fun choosingAPaperShowsItsPreview() {
        rule.onNodeWithText("相纸").performClick()
        // A compatible paper that is not the current one, so choosing it triggers a new render.
        val paper = vm.papers.first { it.id != vm.params.paperId && StockCatalog.canPrint(vm.params.filmId, it.id) }
        choose(paper.id, paper.name, "相纸列表")
        assertEquals(paper.id, vm.params.paperId)
        tile(paper.name).assertIsSelected()
    }

    @Test
    fun splitComparisonAndHoldForTheOriginal() {
        preview().assert(hasState(R.string.stock_printed))
        rule.onNodeWithContentDescription(text(R.string.stock_compare)).performClick()
        preview().assert(hasState(R.string.stock_split_comparison))
        rule.onNodeWithContentDescription(text(R.string.stock_close_comparison)).performClick()
        // Pressing without releasing shows the original; the release below returns to the printed
        // view.
        preview().performTouchInput { down(center) }
        preview().assert(hasState(R.string.stock_original))
        rule.onNodeWithText(text(R.string.stock_original_release)).assertIsDisplayed()
        preview().performTouchInput { up() }
        preview().assert(hasState(R.string.stock_printed))
    }

    @Test
    fun creditsDialogOpensAndCloses() {
        rule.onNodeWithContentDescription(text(R.string.credits_images_title)).performClick()
        rule.onNodeWithText(text(R.string.credits_images_body)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.ok)).performClick()
        rule.onNodeWithText(text(R.string.credits_images_body)).assertDoesNotExist()
    }

    @Test
    fun backKeepsTheChoice() {
        val film = vm.films.first { it.id != vm.params.filmId && !it.monochrome }
        choose(film.id, film.name, "胶片列表")
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        assertEquals(1, backs)
        // Recomposing the screen afresh still shows the chosen film selected, because the choice
        // lives in the view model.
        rule.runOnIdle { visit++ }
        assertEquals(film.id, vm.params.filmId)
        tile(film.name).assertIsSelected()
    }
}
