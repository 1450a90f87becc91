/*
 * Runs end-to-end tests of the whole app under Robolectric on a fixed 411x891dp xhdpi screen. Each
 * test drives the app through AppDriver by tapping shown labels and answering the photo picker.
 * Tests read EditorViewModel state to know when work has finished and what changed, and they feed
 * in small solid-colour JPEGs written to the cache dir. The rule chain orders setup: render host
 * first, then the cleared view-model factory, then the activity.
 */
package com.seldetix.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.host.RenderHostRule
import com.seldetix.android.feature.editor.EditorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app from its start: MainActivity, the splash, TheiaRoot's routes and dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /** Each test is a fresh process: the view-model factory kept with an earlier test's Application is dropped. */
    private val freshFactory = object : ExternalResource() {
        // Sets the private static _instance of AndroidViewModelFactory to null by reflection.
        // set(null, null) needs no receiver because the field is static.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }

    /** The render host is bound before the activity starts, as the export needs it. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(RenderHostRule()).around(freshFactory).around(rule)
    /**
     * Built on first use, by which point the rule has launched the activity.
     */
    private val app by lazy { AppDriver(rule) }
    /**
     * Looked up on every access from the activity's ViewModelProvider, so it returns the same
     * EditorViewModel the screens use while the activity lives.
     */
    private val vm: EditorViewModel get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    private fun home() = app.waitFor("Home") { onHome() }

    /**
     * Home counts as shown while HOME_NOTE appears anywhere in any window's texts.
     */
    private fun onHome() = app.shows(HOME_NOTE)

    /**
     * Writes a solid-colour JPEG at quality 90 into the cache dir, 48x32 by default, and returns
     * the file. Reusing a name overwrites the earlier file.
     */
    private fun jpeg(name: String, color: Int, width: Int = 48, height: Int = 32): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(rule.activity.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    private fun back() {
        // Goes through the OnBackPressedDispatcher as system back would, then steps 200 ms so the
        // route change settles.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        app.idle(200)
    }

    /** From Home, imports two photos through the picker and waits for the editor to show them. */
    private fun importTwo() {
        home()
        app.waitFor("engine") { vm.engine != null && !vm.busy }
        app.tap("导入照片")
        assertTrue(app.answerPicker(listOf(jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE))))
        // Requiring rendered to be non-null means a first preview exists for later tests to
        // compare against.
        app.waitFor("two photos open") { vm.photos.size == 2 && vm.hasPhoto && vm.rendered != null && !vm.busy }
    }

    /**
     * Passes only once rendered is a different Bitmap object from before, compared by reference,
     * and busy is false. A null before accepts any rendered bitmap.
     */
    private fun rerendered(before: Bitmap?) = app.waitFor("re-render") { !vm.busy && vm.rendered.let { it != null && it !== before } }

    @After
    fun closeStore() = EditStore.closeForTests(rule.activity)

    @Test
    fun launchesThroughTheSplashToHome() {
        home()
        assertTrue(app.shows("观景台"))
        assertTrue(app.shows("测试图"))
    }

    @Test
    fun importOpensTheEditorAndAddAddsToTheSession() {
        home()
        app.waitFor("engine") { vm.engine != null && !vm.busy }
        app.tap("导入照片")
        assertTrue(app.answerPicker(listOf(jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE))))
        app.waitFor("two photos open") { vm.photos.size == 2 && vm.hasPhoto && !vm.busy }
        // From Home, the add action appends to the open session, so 2 photos plus 1 gives 3.
        back()
        home()
        app.tap("添加照片")
        assertTrue(app.answerPicker(listOf(jpeg("c.jpg", Color.GREEN))))
        app.waitFor("added") { vm.photos.size == 3 }
    }

    @Test
    fun testImageOpensInTheEditor() {
        home()
        app.waitFor("engine") { vm.engine != null && !vm.busy }
        app.tap("测试图")
        // The built-in test image counts as open once the preview width reaches 512.
        app.waitFor("test image") { vm.hasPhoto && vm.previewW == 512 && !vm.busy }
    }

    @Test
    fun routesOpenAndSystemBackReturnsHome() {
        home()
        // Each entry is opened from Home and left with system back. onHome() turning false proves
        // the route changed.
        for (entry in listOf("已存照片", "观景台", "关于")) {
            app.tap(entry)
            app.waitFor("left Home for $entry") { !onHome() }
            back()
            home()
        }
    }

    @Test
    fun storageAndProcessingErrorsShowTheirDialogs() {
        home()
        // The storage failure is injected through EditStore and the error text by setting the
        // view-model field directly, so both dialogs appear without a real failure.
        EditStore.reportSessionFailure(rule.activity, Exception("disk"))
        app.waitFor("storage dialog") { app.shows("本地保存遇到问题") }
        app.tap("继续编辑")
        vm.errorMessage = "坏文件"
        app.waitFor("error dialog") { app.shows("处理没有完成") && app.shows("坏文件") }
        app.tap("知道了")
        // Dismissing the error dialog clears errorMessage back to null.
        assertEquals(null, vm.errorMessage)
    }

    @Test
    fun aFilmChangeFromTheLibraryRerendersThePhoto() {
        importTwo()
        // Keeps the current film id and rendered Bitmap together: the id picks a different film,
        // and the bitmap detects the new render.
        val before = vm.params.filmId to vm.rendered
        rule.onNode(hasText("胶片 · ", substring = true)).performClick()
        app.waitFor("film library") { app.shows("胶片列表") }
        // The first non-monochrome film other than the current one.
        val film = vm.films.first { it.id != before.first && !it.monochrome }
        rule.onNodeWithContentDescription("胶片列表").performScrollToKey(film.id)
        // Matching on the Selected property picks the selectable list item, not other nodes that
        // share the film's description.
        rule.onNode(hasContentDescription(film.name) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        rerendered(before.second)
        back()
        app.waitFor("editor") { app.shows("胶片 · ${film.name}") }
        assertEquals(film.id, vm.params.filmId)
    }

    @Test
    fun aCurvePointChangesThePhoto() {
        importTwo()
        val before = vm.rendered
        app.tap("调色")
        rule.onNodeWithText(rule.activity.getString(R.string.curve_edit)).performScrollTo().performClick()
        app.idle(200)
        // A press at mid-width and 30% of the height, then a move up by a tenth of the height,
        // adds a point. The assertion below expects the RGB curve to hold three points afterwards.
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.curve_add_midpoint)).performTouchInput {
            down(Offset(width * 0.5f, height * 0.3f))
            moveBy(Offset(0f, -height * 0.1f))
            up()
        }
        app.idle(200)
        assertEquals(3, vm.params.toneCurves[CurveChannel.RGB].points.size)
        rerendered(before)
    }

    @Test
    fun anExportWritesAJpeg() {
        importTwo()
        app.tap("导出")
        rule.onNodeWithText("导出当前照片").performScrollTo().performClick()
        // Export gets up to 120 s instead of the 20 s default.
        app.waitFor("export", 120_000) { !vm.isExporting }
        // The output URI is read from the log line after the arrow. The !! fails the test if no
        // content URI was logged.
        val uri = android.net.Uri.parse(Regex("→ (content://\\S+)").find(vm.log)!!.groupValues[1])
        // Queries the _data column to find the file path behind the content URI.
        val path = rule.activity.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        println("Export written: $uri -> $path")
        val bytes = File(path).readBytes()
        // A JPEG file starts with the bytes FF D8, so these two confirm the export format.
        assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        assertEquals(null, vm.errorMessage)
    }

    @Test
    fun anEditedPhotoIsListedInSavedPhotosAndRelinked() {
        importTwo()
        // The edit waits until the loaded params belong to the current photo, so the change
        // applies to the photo on screen.
        app.waitFor("params loaded") { vm.paramsUri == vm.currentUri }
        vm.params.exposureEv = 0.5f
        vm.prepareVersionBoundary()
        // Passes once EditStore counts at least one saved photo.
        app.waitFor("saved") { EditStore.savedPhotoCount(rule.activity) >= 1L }
        back()
        home()
        app.tap("已存照片")
        app.waitFor("listed") { !onHome() && app.shows("a.jpg") }
        // The relink asks through OpenDocument, which reads the picker's data; the same file
        // records its source.
        app.tap("a.jpg 的操作")
        app.tap("重新关联原图")
        assertTrue(app.answerPicker(listOf(File(rule.activity.cacheDir, "a.jpg"))))
        app.waitFor("relinked") { app.shows("已重新关联原图") }
    }

    @Test
    fun theViewingStandOpensWithThePhotos() {
        importTwo()
        back()
        home()
        app.tap("观景台")
        // The stand shows the counter for the second photo once both imported photos reached it.
        app.waitFor("stand") { !onHome() && app.shows("第 2 张") }
    }

    @Test
    fun aLargeTableOutputFromTheStandFinishes() {
        home()
        app.tap("观景台")
        app.tap("添加照片")
        // 3000x2000 inputs, far above the 48x32 default, make this a large output job.
        assertTrue(app.answerPicker(listOf(jpeg("a.jpg", Color.RED, 3000, 2000), jpeg("b.jpg", Color.BLUE, 3000, 2000))))
        app.waitFor("stand") { app.shows("第 2 张") }
        app.tap("输出")
        // Saving waits until a request exists and its preview is no longer pending.
        app.waitFor("preview") { vm.tableOutput.request != null && !vm.tableOutput.previewPending }
        app.tap("保存")
        // Stops on either the done text or an error, so a failure ends the wait early and the
        // assert below reports it.
        app.waitFor("output", 120_000) { app.shows("输出完成") || vm.tableOutput.error != null }
        assertEquals(null, vm.tableOutput.error)
    }

    private companion object {
        /**
         * The text that marks Home. shows() matches it as a substring of any shown text.
         */
        const val HOME_NOTE = "通过 Android 照片选择器导入"
    }
}
