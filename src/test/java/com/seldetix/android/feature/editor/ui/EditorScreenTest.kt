/*
 * Runs the full `EditorScreen` inside a real activity, with two generated JPEGs imported, and
 * checks tab navigation, photo selection, crop, compare, undo, export overlay and back handling.
 * The test owns a `ViewModelStore`, so the view model lives across the composition and is torn
 * down in `clear`, followed by the `EditStore` shutdown. Each setup waits for the engine, imports
 * both photos and waits for `settled` before setting content. The screen therefore always starts
 * on a finished render. The `click` helpers match only clickable nodes, and `inTray` scopes
 * lookups to the tray list, because the same texts and descriptions also appear elsewhere on
 * screen.
 */
package com.seldetix.android.feature.editor.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.lighttable.rememberFilmCanvasState
import com.seldetix.android.ui.theme.TheiaTheme
import java.io.File
import java.time.Duration
import org.junit.After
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

/** Issue 13: the editor screen on the app's view model with two photos opened. */
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Owned here rather than by the activity, so `clear` decides when the view model is cleared.
     */
    private val store = ViewModelStore()
    private lateinit var vm: EditorViewModel
    private lateinit var a: Uri
    private lateinit var b: Uri
    /**
     * Counts calls of the first callback handed to `EditorScreen`. The back-navigation test
     * requires it to stay 0.
     */
    private var home = 0

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out; ${vm.errorMessage} log: ${vm.log}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // Also lets Compose recompose, so assertions made right after a wait see the new state.
        rule.waitForIdle()
    }

    /**
     * Stricter than a bare render check: preview work and smart import must also be idle.
     */
    private fun settled() = vm.hasPhoto && !vm.busy && vm.rendered != null && !vm.previewWorkRunning &&
        !vm.smartImportRunning && vm.publishedRenderRequest == vm.renderRequest

    private fun jpeg(name: String, color: Int): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The left half is solid `color` and the right half a gradient (red `x*4` up to 252, green
        // `y*5` up to 235), so the two photos differ.
        for (y in 0 until 48) for (x in 0 until 64) bitmap.setPixel(x, y, if (x < 32) color else Color.rgb(x * 4, y * 5, 90))
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Before
    fun openTwoPhotos() {
        // Built through the `AndroidViewModelFactory`, so the view model receives the
        // `Application`.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[EditorViewModel::class.java]
        a = jpeg("a.jpg", Color.RED)
        b = jpeg("b.jpg", Color.BLUE)
        waitFor { vm.engine != null && !vm.busy }
        vm.importPhotos(listOf(a, b))
        waitFor { settled() }
        rule.setContent {
            // Content is set only after the import has settled, so the first frame already has a
            // rendered photo.
            TheiaTheme { EditorScreen(vm, { home++ }, {}, {}, rememberFilmCanvasState(), 0) }
        }
        rule.waitForIdle()
    }

    @After
    fun clear() {
        // Clearing the store clears the view model. The main looper is then idled so that work
        // posted during the clear runs before the store is closed.
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()
        EditStore.closeForTests(app)
    }

    private fun click(text: String) {
        // Requiring a click action skips plain text nodes that carry the same words.
        val node = rule.onNode(hasText(text) and hasClickAction())
        // Tab bar and menu entries have no scrolling parent; panel entries do.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    private fun clickIcon(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    private fun tab(label: String) = click(label)

    private fun inTray(description: String) =
        rule.onNode(hasContentDescription(description) and hasAnyAncestor(hasContentDescription("展示台照片列表")))

    private fun back() {
        // Sends back through the activity's dispatcher, as a system back press would.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun aProjectSavedFromTheGalleryTabIsListedUnderItsName() {
        tab("观景台")
        clickIcon("保存")
        rule.onNode(hasSetTextAction()).performTextInput("Trip")
        rule.onNode(hasText("保存") and hasClickAction()).performClick()
        // Waits until the current project carries the typed name and nothing is pending before
        // checking the list.
        waitFor { vm.lightTableProjects.let { it.current?.name == "Trip" && !it.pending } }
        rule.onNodeWithText("Trip").assertExists()
    }

    @Test
    fun tabsSwitchBetweenQuickShootWorkspaceExportAndGallery() {
        rule.onNodeWithText("拍摄参数").assertExists()
        tab("放印")
        rule.onNodeWithText("放大机").assertExists()
        rule.onNodeWithContentDescription("返回大图预览").assertExists()
        tab("调色")
        rule.onNodeWithText("白平衡").assertExists()
        tab("导出")
        rule.onNodeWithText("导出当前照片").assertExists()
        // Back from the export tab happens before the gallery tab is opened.
        back()
        tab("观景台")
        clickIcon("返回暗房")
        rule.onNodeWithText("白平衡").assertExists()
    }

    @Test
    fun stripSelectsAPhoto() {
        // The unopened photo's cell loads its thumbnail in place of its number.
        waitFor { vm.thumbnails[b] != null }
        // Once the thumbnail has loaded, the cell must no longer show the text "2".
        rule.onNodeWithContentDescription("选择第 2 张照片").assert(hasText("2").not())
        clickIcon("选择第 2 张照片")
        waitFor { vm.currentUri == b && settled() }
        rule.onNodeWithContentDescription("正在编辑第 2 张照片").assertExists()
    }

    @Test
    fun traySelectsAPhoto() {
        clickIcon("管理照片工作台")
        inTray("选择第 2 张照片").performClick()
        waitFor { vm.currentUri == b && settled() }
        inTray("正在编辑第 2 张照片").assertExists()
    }

    @Test
    fun trayStepsToNextAndPreviousPhoto() {
        clickIcon("管理照片工作台")
        clickIcon("下一张")
        waitFor { vm.currentIndex == 1 && settled() }
        clickIcon("上一张")
        waitFor { vm.currentIndex == 0 && vm.currentUri == a && settled() }
    }

    @Test
    fun addPhotosImportsThePickedPhotosOntoTheStage() {
        clickIcon("添加编辑照片")
        // Robolectric records the picker intent instead of launching it. A result carrying `c` is
        // then delivered as if the user had picked it.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        val c = jpeg("c.jpg", Color.GREEN)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(c))
        waitFor { c in vm.photos && settled() }
        // The two photos from setup plus the picked one make 3.
        assertEquals(3, vm.photos.size)
    }

    @Test
    fun trayShowsPhotoInfo() {
        clickIcon("管理照片工作台")
        clickIcon("更多操作")
        click("照片信息")
        rule.onNodeWithText("关闭").assertExists()
        // Runs only if the view model has info rows; the first row's label must appear inside the
        // dialog.
        vm.photoInfo.firstOrNull()?.let { rule.onNode(hasText(it.first) and hasAnyAncestor(isDialog())).assertExists() }
    }

    @Test
    fun trayRemovesTheCurrentPhoto() {
        clickIcon("管理照片工作台")
        clickIcon("更多操作")
        click("删除照片")
        // Photo `a` was current, so deleting it leaves `[b]` with `b` selected.
        waitFor { vm.photos == listOf(b) && vm.currentUri == b && settled() }
    }

    @Test
    fun quickExposureSliderRerenders() {
        val before = vm.rendered
        rule.onNodeWithContentDescription("曝光补偿").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        assertEquals(1.5f, vm.params.exposureEv)
        waitFor { settled() && vm.rendered !== before }
        rule.onNodeWithText("+1.5 EV").assertExists()
    }

    private fun openCrop() {
        tab("调色")
        click("几何与裁剪")
        click("自由裁剪")
        assertTrue(vm.isCropping)
        rule.onNodeWithText("裁剪照片").assertExists()
    }

    @Test
    fun freeCropPicksAnAspectMovesTheBoxAndIsDone() {
        openCrop()
        click("原始")
        click("1:1")
        assertEquals("1:1", vm.cropAspect)
        // The photo is 64×48 px, so a square crop in pixels means cropW·64 = cropH·48. For
        // example, cropH = 1 gives cropW = 0.75.
        assertEquals(vm.params.cropW * 64, vm.params.cropH * 48, 0.5f)
        val x = vm.params.cropX
        // Drags rightwards by 20% of the preview width; the box must move right and keep its
        // square shape.
        rule.onNodeWithContentDescription("照片预览").performTouchInput { swipe(center, center + Offset(width * 0.2f, 0f)) }
        rule.waitForIdle()
        assertTrue(vm.params.cropX > x)
        assertEquals(vm.params.cropW * 64, vm.params.cropH * 48, 0.5f)
        click("完成")
        assertFalse(vm.isCropping)
        rule.onNodeWithText("裁剪照片").assertDoesNotExist()
    }

    @Test
    fun cropResetAndCancel() {
        openCrop()
        click("原始")
        click("16:9")
        // A 16:9 box can no longer cover the full frame, so its area differs from 1.
        assertNotEquals(1f, vm.params.cropW * vm.params.cropH)
        click("重置")
        // Reset restores the full-frame box (0, 0, 1, 1) immediately, before any cancel.
        assertEquals(listOf(0f, 0f, 1f, 1f), listOf(vm.params.cropX, vm.params.cropY, vm.params.cropW, vm.params.cropH))
        click("原始")
        click("1:1")
        click("取消")
        assertFalse(vm.isCropping)
        // Cancel discards the 1:1 choice, so the height is back at the full 1 and the aspect label
        // is back at its original option.
        assertEquals(1f, vm.params.cropH)
        assertEquals("原始", vm.cropAspect)
    }

    @Test
    fun compareAndHoldForTheOriginal() {
        clickIcon("前后对比")
        rule.onNodeWithContentDescription("关闭前后对比").assertExists()
        // While comparison is open, the normal preview node is absent.
        rule.onNodeWithContentDescription("照片预览").assertDoesNotExist()
        clickIcon("关闭前后对比")
        // Pressing and holding the preview swaps in the original; releasing brings the preview
        // back.
        rule.onNodeWithContentDescription("照片预览").performTouchInput { down(center) }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("原图").assertExists()
        rule.onNodeWithContentDescription("原图").performTouchInput { up() }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("照片预览").assertExists()
    }

    @Test
    fun fullScreenPreviewOpensAndCloses() {
        tab("放印")
        clickIcon("全屏预览")
        rule.onNodeWithContentDescription("全屏照片预览").assertExists()
        clickIcon("关闭全屏预览")
        rule.onNodeWithContentDescription("全屏照片预览").assertDoesNotExist()
        rule.onNodeWithText("放大机").assertExists()
    }

    @Test
    fun undoRedoAndReset() {
        rule.onNodeWithContentDescription("曝光补偿").performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        waitFor { settled() && vm.canUndo }
        clickIcon("撤销")
        waitFor { settled() && vm.params.exposureEv == 0f && vm.canRedo }
        clickIcon("重做")
        waitFor { settled() && vm.params.exposureEv == 1.5f }
        // Clicks the text button, so the reset is found by label.
        click("重置")
        waitFor { settled() && vm.params.exposureEv == 0f }
    }

    @Test
    fun saveRecipeSavesTheTypedName() {
        tab("导出")
        click("配方")
        click("保存为配方")
        rule.onNode(hasSetTextAction()).performTextInput("夜景")
        click("保存")
        assertTrue(vm.recipes.any { it.name == "夜景" })
        // No text field remains once the save dialog has closed.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun progressOverlayShowsAndCancelsAnExport() {
        // The flags are set directly to show the overlay without running a real export.
        vm.isExporting = true
        vm.renderStage = "编码并保存文件"
        vm.renderProgress = 42.6f
        rule.waitForIdle()
        // A progress of 42.6 is displayed rounded, as 43%.
        rule.onNodeWithText("43%").assertExists()
        click("取消导出")
        assertEquals("正在取消…", vm.renderStage)
        // After cancelling, the button stays visible but disabled while the stage reads as
        // cancelling.
        rule.onNode(hasText("取消导出") and hasClickAction()).assertIsNotEnabled()
        // Cleared again so the export flag does not stay set after the test.
        vm.isExporting = false
    }

    @Test
    fun aboutOpensFromTheMenuAndGoesBack() {
        clickIcon("更多")
        click("关于")
        rule.onNodeWithText("胶片暗房").assertExists()
        // About is drawn over the editor, whose top bar has a back button too.
        rule.onAllNodesWithContentDescription("返回").onLast().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("胶片暗房").assertDoesNotExist()
    }

    @Test
    fun systemBackClosesOneLayerAtATime() {
        tab("放印")
        clickIcon("更多")
        click("关于")
        // Each back press closes exactly one layer: first About, then the print tab, back to the
        // shoot view.
        back()
        rule.onNodeWithText("胶片暗房").assertDoesNotExist()
        rule.onNodeWithText("放大机").assertExists()
        back()
        rule.onNodeWithText("拍摄参数").assertExists()
        tab("导出")
        back()
        // Back from the export tab returns to the print tab.
        rule.onNodeWithText("放印").assertExists()
        rule.onNodeWithText("放大机").assertExists()
        // No back press went through the counted callback.
        assertEquals(0, home)
    }
}
