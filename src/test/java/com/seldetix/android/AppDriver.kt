package com.seldetix.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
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

    /** Steps the main looper and the frames for [ms], so a screen that never settles shows too. */
    fun idle(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(5)
            left -= 20
        }
    }

    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(40)
            // One more step lets the screen show the state that the condition saw.
            if (condition()) return idle(40)
        }
        fail("timed out waiting for $what; on screen: ${texts()}")
    }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /**
     * Taps [label] as a person would: only the topmost window takes the tap, and a list or scroll
     * there is moved to bring the label into view first.
     */
    fun tap(label: String) {
        val root = composeRoots().last().semanticsOwner.rootSemanticsNode.id
        val onTop = SemanticsMatcher("in the topmost window") { node -> generateSequence(node) { it.parent }.last().id == root }
        val matcher = (hasText(label) or hasContentDescription(label)) and onTop
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction() and onTop).onFirst().performScrollToNode(matcher)
        val target = rule.onAllNodes(matcher).onFirst()
        if (generateSequence(target.fetchSemanticsNode().parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config }) target.performScrollTo()
        target.performClick()
        idle(200)
    }

    /** Answers a pending photo picker with the given files; false when none is pending. */
    fun answerPicker(files: List<File>): Boolean {
        val pending = shadowOf(activity).nextStartedActivityForResult ?: return false
        val uris = files.map { Uri.fromFile(it) }
        val data = Intent().apply {
            // As the system's picker answers: the first file as the data, all of them as clip data.
            setData(uris.first())
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, data)
        idle(200)
        return true
    }

    /** The windows on screen, bottom first: the activity's, then each open dialog, sheet or popup. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global ->
        global.viewRootNames.map(global::getRootView).filter { it.isShown }
    }

    /** The Compose roots of every window, bottom first. */
    private fun composeRoots(): List<ViewRootForTest> {
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> view.children.flatMap(::find).toList()
            else -> emptyList()
        }
        return windows().flatMap(::find)
    }

    /** The texts and content descriptions of every window, the activity's first. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** Draws the activity's window, then each open window over it where it stands, dimmed as the system dims. */
    fun screenshot(file: File) {
        val views = windows()
        val bitmap = Bitmap.createBitmap(views.first().width, views.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Placed by the window's gravity and offsets, as the window manager places it.
            val at = Rect()
            Gravity.apply(params?.gravity ?: Gravity.NO_GRAVITY, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), params?.x ?: 0, params?.y ?: 0, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
