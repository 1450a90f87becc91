package com.seldetix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.seldetix.android.engine.host.RenderHostRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (`mvn -Prun verify`, see README), not a test: starts MainActivity through its
 * splash, binds the render host service, answers the photo picker with -Drun.photos, taps the -Drun.taps labels ("|" between
 * them) in order, prints the texts on screen and writes -Drun.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    val rule = createAndroidComposeRule<MainActivity>()

    /** The render host runs in its own process on a device; here the host rule binds it. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(RenderHostRule()).around(rule)

    @Test
    fun run() {
        val app = AppDriver(rule)
        val photos = System.getProperty("run.photos").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)
        val taps = System.getProperty("run.taps").orEmpty().split('|').filter { it.isNotBlank() }
        app.idle(1500)
        println("RUN: activity ${app.activity.javaClass.name}")
        app.texts().forEach { println("RUN: text: $it") }
        for (label in taps) {
            println("RUN: tap: $label")
            app.tap(label)
            if (photos.isNotEmpty() && app.answerPicker(photos)) println("RUN: picker answered with ${photos.size} photo(s)")
            app.idle(1500)
            app.texts().forEach { println("RUN: text: $it") }
        }
        val shot = File(System.getProperty("run.screenshot", "target/run/screenshot.png"))
        app.screenshot(shot)
        println("RUN: screenshot ${shot.absolutePath}")
    }
}
