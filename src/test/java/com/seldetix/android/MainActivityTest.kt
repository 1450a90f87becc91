package com.seldetix.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app from its start: MainActivity, the splash, TheiaRoot's routes and dialogs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }
    private val vm: EditorViewModel get() = ViewModelProvider(rule.activity)[EditorViewModel::class.java]

    private fun home() = app.waitFor("Home") { onHome() }

    private fun onHome() = app.shows(HOME_NOTE)

    private fun jpeg(name: String, color: Int): File {
        val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(rule.activity.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    private fun back() {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        app.idle(200)
    }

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
        app.waitFor("test image") { vm.hasPhoto && vm.previewW == 512 && !vm.busy }
    }

    @Test
    fun routesOpenAndSystemBackReturnsHome() {
        home()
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
        EditStore.reportSessionFailure(rule.activity, Exception("disk"))
        app.waitFor("storage dialog") { app.shows("本地保存遇到问题") }
        app.tap("继续编辑")
        vm.errorMessage = "坏文件"
        app.waitFor("error dialog") { app.shows("处理没有完成") && app.shows("坏文件") }
        app.tap("知道了")
        assertEquals(null, vm.errorMessage)
    }

    private companion object {
        const val HOME_NOTE = "通过 Android 照片选择器导入"
    }
}
