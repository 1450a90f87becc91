/*
 * Hosts SmartDevelopEntry and, while sheetOpen is true, SmartDevelopSheet on a real
 * EditorViewModel, then checks style selection, its storage in the smart_develop preferences,
 * automatic develop on import and applying a style to the current photo. sheetOpen is Compose
 * state, so the entry's onOpen and the sheet's onDismiss add and remove the sheet. await steps the
 * main looper inside rule.waitUntil and turns a timeout into an assertion that reports the view
 * model's state and log.
 */
package com.seldetix.android.feature.smartdevelop

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.R
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The smart develop entry and sheet on the app's view model, with small JPEGs opened as the photo picker would. */
@RunWith(RobolectricTestRunner::class)
class SmartDevelopSheetTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private lateinit var vm: EditorViewModel
    /**
     * Compose state, so a write from a callback recomposes the host and shows or hides the sheet.
     */
    private var sheetOpen by mutableStateOf(false)
    /**
     * Read fresh on each access from the same preferences file that the view model writes.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("smart_develop", Context.MODE_PRIVATE)

    private fun await(condition: () -> Boolean) = try {
        // The main looper is stepped here: the loads and the render loop post back and use delay().
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }
    } catch (e: ComposeTimeoutException) {
        // The timeout is rethrown with busy flags, photos, messages and the log attached.
        throw AssertionError("busy=${vm.busy} photo=${vm.hasPhoto} photos=${vm.photos} applying=${vm.isApplyingEdits} smart=${vm.smartMessage} ${vm.errorMessage}\n${vm.log}", e)
    }

    private fun jpeg(name: String, color: Int): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The left half is the given solid colour and the right half is the gradient rgb(x*4, y*5,
        // 90); for example, (40, 10) becomes (160, 50, 90).
        for (y in 0 until 48) for (x in 0 until 64) bitmap.setPixel(x, y, if (x < 32) color else Color.rgb(x * 4, y * 5, 90))
        val file = File(rule.activity.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun Bitmap.checksum(): Long {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        // Order-sensitive hash of every pixel; it may overflow and wrap, which is harmless because
        // the value is only compared between renders.
        return pixels.fold(17L) { sum, p -> sum * 31 + p }
    }

    private fun styleRow(style: SmartDevelopStyle) = rule.onNodeWithContentDescription("显影风格：${style.title}")
    private fun autoSwitch() = rule.onNodeWithContentDescription("导入后自动显影")
    private fun openSheet() = rule.onNodeWithContentDescription("选择智能显影风格").performClick()

    @Before
    fun showEntry() {
        // A factory of this test's application: the default one is a singleton that keeps the first test's.
        val factory = ViewModelProvider.AndroidViewModelFactory(rule.activity.application)
        // The view model is created on the UI thread.
        rule.runOnUiThread { vm = ViewModelProvider(rule.activity, factory)[EditorViewModel::class.java] }
        rule.setContent {
            TheiaTheme {
                SmartDevelopEntry(vm, onOpen = { sheetOpen = true })
                if (sheetOpen) SmartDevelopSheet(vm, onDismiss = { sheetOpen = false })
            }
        }
        await { vm.engine != null && !vm.busy }
    }

    private fun import(uris: List<Uri>) {
        rule.runOnUiThread { vm.importPhotos(uris) }
        // Waits for the import's render, any smart import and any preview work to finish.
        await { vm.hasPhoto && vm.rendered != null && !vm.busy && !vm.smartImportRunning && !vm.previewWorkRunning }
    }

    @Test
    fun entryOpensTheSheet() {
        // No style row exists before the sheet opens.
        styleRow(SmartDevelopStyle.Natural).assertDoesNotExist()
        openSheet()
        assertTrue(sheetOpen)
        SmartDevelopStyle.entries.forEach { styleRow(it).assertIsDisplayed() }
        // Every style is listed, the view model's current style is selected, and the automatic
        // switch starts on.
        styleRow(vm.smartStyle).assertIsSelected()
        autoSwitch().assertIsOn()
    }

    @Test
    fun chosenStyleIsKeptInThePreferences() {
        openSheet()
        styleRow(SmartDevelopStyle.Natural).performClick()
        styleRow(SmartDevelopStyle.Natural).assertIsSelected()
        styleRow(SmartDevelopStyle.Cinema).assertIsNotSelected()
        assertEquals(SmartDevelopStyle.Natural, vm.smartStyle)
        // The chosen style is stored lowercase under "style".
        assertEquals("natural", prefs.getString("style", null))
        // The entry's label is updated; its text is searched in the unmerged tree.
        rule.onNodeWithText("智能显影 · ${SmartDevelopStyle.Natural.title}", useUnmergedTree = true).assertExists()
    }

    @Test
    fun automaticDevelopPreparesImportedPhotos() {
        // Automatic develop is turned off first, so the switch can be shown turning it back on and
        // saving "automatic" as true.
        rule.runOnIdle { vm.smartAutoEnabled = false }
        openSheet()
        autoSwitch().assertIsOff().performClick()
        autoSwitch().assertIsOn()
        assertTrue(prefs.getBoolean("automatic", false))
        styleRow(SmartDevelopStyle.Vintage).performClick()

        // Every state write is seen here, so no step of the progress is missed between frames.
        val progress = mutableListOf<Triple<Boolean, Int, Int>>()
        // The observer runs on every snapshot write and appends a triple of (running, completed,
        // total) only when it differs from the last one.
        val observer = Snapshot.registerGlobalWriteObserver {
            synchronized(progress) {
                val now = Triple(vm.smartImportRunning, vm.smartImportCompleted, vm.smartImportTotal)
                if (progress.lastOrNull() != now) progress += now
            }
        }
        val photos = listOf(jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE))
        try {
            import(photos)
        } finally {
            // Disposed in finally, so the observer never outlives this test even when the import
            // times out.
            observer.dispose()
        }
        assertEquals(
            listOf(Triple(true, 0, 2), Triple(true, 1, 2), Triple(true, 2, 2), Triple(false, 2, 2)),
            progress.dropWhile { !it.first },
        )
        // Each imported photo's stored edit and the current parameters carry the vintage style.
        for (uri in photos) assertEquals("vintage", EditStore.load(rule.activity, uri)!!.smartDevelopStyle)
        assertEquals("vintage", vm.params.smartDevelopStyle)
        rule.onNodeWithText("当前照片 · ${SmartDevelopStyle.Vintage.title}").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText(rule.activity.getString(R.string.smart_status_current_done)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun applyingDevelopsTheCurrentPhoto() {
        rule.runOnIdle { vm.smartAutoEnabled = false }
        import(listOf(jpeg("a.jpg", Color.RED)))
        // With automatic develop off, the imported photo starts with an empty style.
        assertEquals("", vm.params.smartDevelopStyle)
        val before = vm.rendered!!.checksum()
        openSheet()
        rule.onNodeWithText("应用到当前照片").performScrollTo().performClick()
        // No style is chosen in this test, and the await expects cinema to be applied, with the
        // sheet closed and the render changed.
        await { !sheetOpen && !vm.busy && !vm.previewWorkRunning && vm.params.smartDevelopStyle == "cinema" && vm.rendered!!.checksum() != before }
        assertNotEquals(before, vm.rendered!!.checksum())
        // The message starts with the applied style's name, and a non-empty summary is stored in
        // the parameters.
        assertTrue(vm.smartMessage.startsWith("已应用${SmartDevelopStyle.Cinema.title}"))
        assertFalse(vm.params.smartDevelopSummary.isEmpty())
        openSheet()
        rule.onNodeWithText("当前照片 · ${SmartDevelopStyle.Cinema.title}").performScrollTo().assertIsDisplayed()
    }
}
