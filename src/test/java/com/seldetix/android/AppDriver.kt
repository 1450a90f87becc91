package com.seldetix.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Drives the app under Robolectric as the system would: steps the main looper, answers the photo
 * picker, taps controls by their text or content description, lists the texts on screen and
 * draws the window. Shared by the start command (RunApp) and the tests.
 */
class AppDriver(private val rule: AndroidComposeTestRule<*, out ComponentActivity>) {
    val activity: Activity get() = rule.activity

    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            rule.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
            left -= 20
        }
        rule.waitForIdle()
    }

    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(40)
            if (condition()) return
        }
        fail("timed out waiting for $what; on screen: ${texts()}")
    }

    fun shows(text: String): Boolean =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    fun tap(label: String) {
        rule.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()
        idle(200)
    }

    /** Answers a pending photo picker with the given files; false when none is pending. */
    fun answerPicker(files: List<File>): Boolean {
        val pending = shadowOf(activity).nextStartedActivityForResult ?: return false
        val uris = files.map { Uri.fromFile(it) }
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, data)
        idle(200)
        return true
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
