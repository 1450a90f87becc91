/*
 * Drives the Shoot and Print panels as Compose UI against a real `EditorViewModel`, checking that
 * each control reaches `vm.params` and, where it matters, causes a new render. Before each test,
 * `openPhoto` creates the view model, waits for its engine and opens a generated JPEG. Some tests
 * instead open a hand-built DNG to exercise the RAW decode path. Every wait goes through
 * `waitFor`, which pumps the Robolectric main looper. `settled` defines "render finished" as the
 * published render request catching up with the latest one. RAW re-decodes are detected by
 * counting a marker in `vm.log` before and after an action.
 */
package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.R
import com.seldetix.android.ViewModelRule
import com.seldetix.android.feature.editor.ui.editorOptionLabel
import com.seldetix.android.feature.editor.ui.panels.PrintPanel
import com.seldetix.android.feature.editor.ui.panels.ShootPanel
import com.seldetix.android.ui.theme.TheiaTheme
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 8: the Shoot and Print panels on the app's view model with a photo opened. */
@RunWith(RobolectricTestRunner::class)
class ShootPrintPanelTest {
    /**
     * Kept outside the `RuleChain`, while `ComposeHostRule` wraps the compose rule inside the
     * chain.
     */
    @get:Rule val viewModels = ViewModelRule()
    private val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: EditorViewModel

    /** Runs the main looper (the view model's loops use delay) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // The 20-second limit is wall-clock time. The assertion message dumps view-model state so
        // a timeout shows what never settled.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out; ${vm.errorMessage} ${vm.hasPhoto} ${vm.busy} ${vm.currentUri} ${vm.rendered} ${vm.renderRequest}/${vm.publishedRenderRequest} log: ${vm.log}", System.currentTimeMillis() < end)
            // Advances the paused main looper by 20 ms of virtual time, which lets delayed
            // coroutines run. The short real sleep lets background threads make progress between
            // idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * A photo counts as settled once it is loaded, the view model is not busy, a bitmap exists,
     * and no render request is still unpublished.
     */
    private fun settled() = vm.hasPhoto && !vm.busy && vm.rendered != null && vm.publishedRenderRequest == vm.renderRequest

    private fun open(uri: Uri) {
        vm.openPhoto(uri)
        // Also requires `currentUri` to match, so a settled state left over from the previous
        // photo does not satisfy the wait.
        waitFor { vm.currentUri == uri && settled() }
    }

    private fun jpeg(): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Writes a smooth gradient: red runs 20..209 across x (`x*3 + 20`), green runs 20..208
        // down y (`y*4 + 20`), and blue stays at 90.
        for (x in 0 until 64) for (y in 0 until 48) bitmap.setPixel(x, y, Color.rgb(x * 3 + 20, y * 4 + 20, 90))
        val file = File(app.cacheDir, "panel.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** A 64×48 RGGB DNG taken with a lens the bundled lens catalogue knows. */
    private fun dng(): Uri {
        // Builds a little-endian TIFF file in memory. It has an 8-byte header, one IFD, an
        // out-of-line value area, then uncompressed 16-bit samples.
        val (w, h) = 64 to 48
        // Each helper returns a (TIFF type code, little-endian bytes) pair. `ascii` appends the
        // NUL terminator that TIFF strings carry.
        fun le(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()
        fun shorts(vararg v: Int) = 3 to le(v.size * 2) { v.forEach { putShort(it.toShort()) } }
        fun longs(vararg v: Int) = 4 to le(v.size * 4) { v.forEach { putInt(it) } }
        fun ascii(s: String) = 2 to (s + "\u0000").toByteArray()
        fun rationals(type: Int, vararg v: Int) = type to le(v.size * 4) { v.forEach { putInt(it) } }
        val pixels = le(w * h * 2) {
            // Samples are 16-bit. The parity term adds 0, 2000, 2000 or 4000 depending on the 2×2
            // site: (0,0) = 3000, (1,0) = 5500, (1,1) = 7800. At (63,47) the value is 52600;
            // `toShort` wraps it, but the bytes written still equal the unsigned value.
            for (y in 0 until h) for (x in 0 until w) putShort((3000 + x * 500 + y * 300 + (x % 2 + y % 2) * 2000).toShort())
        }
        // A sorted map makes the entries go out in ascending tag order, as TIFF directories
        // require.
        val tags = sortedMapOf(
            254 to longs(0), 256 to longs(w), 257 to longs(h), 258 to shorts(16), 259 to shorts(1), 262 to shorts(32803),
            271 to ascii("Canon"), 272 to ascii("Test Cam"), 273 to longs(0), 274 to shorts(1), 277 to shorts(1),
            278 to longs(h), 279 to longs(pixels.size), 284 to shorts(1), 33421 to shorts(2, 2), 33422 to (1 to byteArrayOf(0, 1, 1, 2)),
            37386 to rationals(5, 50, 1), 42036 to ascii("Canon EF 50mm f/1.8 STM"), 50706 to (1 to byteArrayOf(1, 4, 0, 0)),
            50708 to ascii("Canon Test Cam"), 50714 to longs(0), 50717 to longs(65535),
            50721 to rationals(10, 7000, 10000, -1000, 10000, -500, 10000, -4000, 10000, 12000, 10000, 2000, 10000, -500, 10000, 1500, 10000, 6000, 10000),
            50728 to rationals(5, 5, 10, 1, 1, 7, 10), 50778 to shorts(21),
        )
        // 25 tags give 8 header bytes, plus a 2-byte count, plus 25×12 entry bytes, plus a 4-byte
        // next-IFD offset, which is 314. That is where the out-of-line values start.
        val dataStart = 8 + 2 + tags.size * 12 + 4
        val extra = java.io.ByteArrayOutputStream()
        // Only values longer than 4 bytes go out of line, each padded to an even length. The
        // pixels start right after them.
        val pixelStart = dataStart + tags.values.sumOf { (_, b) -> if (b.size > 4) b.size + b.size % 2 else 0 }
        val ifd = le(2 + tags.size * 12 + 4) {
            putShort(tags.size.toShort())
            for ((tag, value) in tags) {
                val (type, bytes) = value
                // Bytes per value for each type code, so the entry count is bytes divided by unit.
                // For example, the 18 ints of the 50721 entry make 72 bytes, or 9 values of 8
                // bytes each.
                val unit = mapOf(1 to 1, 2 to 1, 3 to 2, 4 to 4, 5 to 8, 10 to 8).getValue(type)
                putShort(tag.toShort()); putShort(type.toShort()); putInt(bytes.size / unit)
                when {
                    // Entry 273 is written with the pixel offset, which is computed up front, in
                    // place of its placeholder 0.
                    tag == 273 -> putInt(pixelStart)
                    // Values of 4 bytes or fewer are stored inline, zero-padded to fill the 4-byte
                    // field.
                    bytes.size <= 4 -> put(bytes.copyOf(4))
                    else -> { putInt(dataStart + extra.size()); extra.write(bytes); if (bytes.size % 2 == 1) extra.write(0) }
                }
            }
            // A next-IFD offset of 0 ends the chain after this single directory.
            putInt(0)
        }
        val file = File(app.cacheDir, "panel.dng")
        // The header writes the byte-order mark and magic, then offset 8, which points right at
        // the IFD that follows. The write order must match the offsets computed above.
        file.outputStream().use { it.write(le(8) { put("II*\u0000".toByteArray()); putInt(8) }); it.write(ifd); extra.writeTo(it); it.write(pixels) }
        return Uri.fromFile(file)
    }

    private fun mean(bitmap: Bitmap): Double {
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Averages the sum R + G + B per pixel, so the result ranges from 0 to 765.
        return pixels.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)).toDouble() } / pixels.size
    }

    /**
     * Counts how many times the RAW-decode marker appears in the view model's log. A rise after an
     * action proves the RAW was decoded again.
     */
    private fun rawDecodes() = Regex("RAW 解码").findAll(vm.log).count()

    @Before
    fun openPhoto() {
        vm = viewModels.create()
        waitFor { vm.engine != null && !vm.busy }
        open(jpeg())
    }

    /**
     * The scrolling column lets `performScrollTo` reach controls below the fold.
     */
    private fun show(panel: @Composable (EditorViewModel) -> Unit) =
        rule.setContent { TheiaTheme { Column(Modifier.verticalScroll(rememberScrollState())) { panel(vm) } } }

    private fun slide(label: String, to: Float) {
        // `SetProgress` sets the slider value directly instead of simulating a drag.
        rule.onNodeWithContentDescription(label).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        rule.waitForIdle()
    }

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun exposureSliderRendersABrighterPhoto() {
        show { ShootPanel(it) }
        val before = vm.rendered!!
        slide("曝光补偿", 1.5f)
        assertEquals(1.5f, vm.params.exposureEv)
        rule.onNodeWithText("+1.5 EV").assertIsDisplayed()
        // The new bitmap is detected by reference (`!==`), and only once the render has settled.
        waitFor { settled() && vm.rendered !== before }
        // Adding 1.5 EV must raise the mean RGB sum by more than 20 out of 765.
        assertTrue(mean(vm.rendered!!) > mean(before) + 20)
    }

    @Test
    fun filmFormatAndMeteringChoicesReachTheParams() {
        show { ShootPanel(it) }
        // Each choice is made by clicking the visible current value, then the wanted entry; only
        // the final values are asserted.
        click("画幅与配光")
        click("135 (36mm)")
        click("6×7 (69.5mm)")
        assertEquals(69.5f, vm.params.filmFormatMm)
        click("均衡测光")
        click("保护高光")
        assertEquals("protect_highlights", vm.params.autoExposureMethod)
        // The check compares against the prior value, so it holds whichever state auto exposure
        // starts in.
        val auto = vm.params.autoExposure
        click("自动测光")
        assertEquals(!auto, vm.params.autoExposure)
    }

    @Test
    fun solveResetsTheFilterShiftsAndLogsItsReadout() {
        // A non-zero shift is set before the panel is shown so the reset by auto solve can be
        // observed.
        vm.params.yFilterShift = 0.5f
        show { ShootPanel(it) }
        click("画幅与配光")
        click("自动配光")
        // The wait also requires the solver's readout line in the log, so the assertion runs after
        // the solve has finished.
        waitFor { settled() && "配光: 测光 EV" in vm.log }
        assertEquals(0f, vm.params.yFilterShift)
    }

    @Test
    fun latitudeIsMeasuredShownAndApplied() {
        show { ShootPanel(it) }
        click("场景宽容度")
        click("测量宽容度")
        waitFor { settled() && vm.latitudeReadout != null }
        rule.onNodeWithText(vm.latitudeReadout!!).assertIsDisplayed()
        assertTrue(vm.latitudeCanApply)
        click("应用场景置位")
        assertFalse(vm.latitudeCanApply)
        // Once applied, the apply button leaves the tree entirely rather than just being disabled.
        assertEquals(0, rule.onAllNodes(hasText("应用场景置位")).fetchSemanticsNodes().size)
    }

    @Test
    fun lensCorrectionToggleDecodesTheRawAgain() {
        // The DNG carries a lens name, which the panel must show as matched.
        open(dng())
        show { ShootPanel(it) }
        rule.onNodeWithText("已匹配镜头: Canon EF 50mm f/1.8 STM").performScrollTo().assertIsDisplayed()
        // The decode count is taken before the click, so the wait below needs a decode that the
        // toggle itself caused.
        val decodes = rawDecodes()
        click("镜头校正")
        assertFalse(vm.lensCorrectionActive)
        waitFor { settled() && rawDecodes() > decodes }
    }

    @Test
    fun cameraWhiteBalanceDecodesTheRawAgainAndResets() {
        open(dng())
        show { ShootPanel(it) }
        val before = vm.rendered!!
        click("自定义白平衡")
        assertTrue(vm.params.cameraWbCustom)
        slide("色温 K", 3000f)
        assertEquals(3000f, vm.params.cameraWbKelvin)
        // Uses `sameAs`, a pixel comparison, so the wait passes only when the custom white balance
        // visibly changes the image.
        waitFor { settled() && vm.rendered.let { it != null && !it.sameAs(before) } }
        // The decode count is taken after the custom-WB render so that restoring is shown to
        // trigger its own decode.
        val decodes = rawDecodes()
        click("恢复拍摄白平衡")
        assertFalse(vm.params.cameraWbCustom)
        waitFor { settled() && rawDecodes() > decodes }
    }

    @Test
    fun enlargerFiltersShowCcAndRender() {
        show { PrintPanel(it) }
        val request = vm.renderRequest
        slide("滤镜 Y(黄/蓝)", 0.5f)
        assertEquals(0.5f, vm.params.yFilterShift)
        // A Y filter shift of 0.5 is displayed as +20 CC.
        rule.onNodeWithText("+20 CC").assertIsDisplayed()
        slide("打印曝光(越小越亮)", 2f)
        assertEquals(2f, vm.params.printExposure)
        // Only checks that a newer render request was issued and published; the pixels are not
        // compared.
        waitFor { settled() && vm.renderRequest > request }
    }

    @Test
    fun emulsionTogglesReachTheParams() {
        show { PrintPanel(it) }
        click("乳剂与暗房效应")
        // Prior values are recorded so that each toggle is checked as a flip, whatever its
        // default.
        val grain = vm.params.grainActive
        val dir = vm.params.dirCouplersActive
        click("颗粒")
        click("DIR 成色剂耦合")
        assertEquals(!grain, vm.params.grainActive)
        assertEquals(!dir, vm.params.dirCouplersActive)
        slide("预闪", 0.02f)
        assertEquals(0.02f, vm.params.preflashExposure)
    }

    @Test
    fun halationOffDisablesItsSliders() {
        // Halation is turned on before composing so that the switch turns it off and the slider
        // reaches the disabled state.
        vm.params.halationActive = true
        show { PrintPanel(it) }
        click("乳剂与暗房效应")
        click(app.getString(R.string.halation_enabled))
        assertFalse(vm.params.halationActive)
        rule.onNodeWithContentDescription(app.getString(R.string.halation_scatter)).assertIsNotEnabled()
    }

    @Test
    fun dataDateStyleTurnsTheFilmEdgeOn() {
        show { PrintPanel(it) }
        click("日期后背")
        // The same label appears twice. The first click opens its section, and the second node
        // (index 1) is the control that enables the date imprint.
        rule.onAllNodesWithText("日期后背")[1].performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(vm.params.dateImprintActive)
        assertFalse(vm.params.overscanActive)
        // Opens the style menu by clicking the label of the current style.
        click(editorOptionLabel(vm.params.dateImprintStyle))
        // The data text field carries the same label as the menu entry.
        rule.onNode(hasText(editorOptionLabel("data")).and(hasSetTextAction().not())).performClick()
        assertEquals("data", vm.params.dateImprintStyle)
        // Choosing the "data" style turns overscan on, whereas enabling the imprint alone left it
        // off.
        assertTrue(vm.params.overscanActive)
    }
}
