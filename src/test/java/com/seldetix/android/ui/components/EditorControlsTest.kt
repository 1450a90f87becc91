/*
 * Robolectric tests for the shared editor controls. Each test composes one or more controls inside
 * TheiaTheme and drives them with clicks or semantics actions. It then checks both the text on
 * screen and the values the callbacks received. Callbacks append to local lists or counters, so
 * one assertion shows exactly which calls arrived and in what order. Where two controls share a
 * list, their callbacks record differently, by negating a value or adding ten instead of one, so
 * the result also shows which control fired.
 */
package com.seldetix.android.ui.components

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.ui.theme.TheiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditorControlsTest {
    private val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)
    /**
     * Sliders are found by their ProgressBarRangeInfo. Each test using this matcher composes
     * exactly one slider, because onNode needs a single match.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    @Test
    fun valueTextAppliesFormatAndScale() {
        assertEquals("+1.5 EV", sliderValueText("%+.1f EV", 1.5f))
        // -1 times the scale 40 gives -40, printed with an explicit sign. The two-argument calls
        // show that the value is formatted as is when no scale is passed.
        assertEquals("-40 CC", sliderValueText("%+.0f CC", -1f, 40f))
        assertEquals("50%", sliderValueText("%.0f%%", 50f))
    }

    @Test
    fun sliderShowsScaledValueAndReportsUnscaledValueInRange() {
        val got = mutableListOf<Float>()
        rule.setContent {
            TheiaTheme { SliderRow("Y", 0.5f, -1f..1f, "%+.0f CC", 40f, onValueChange = { got += it }) }
        }
        // 0.5 scaled by 40 is shown as +20 CC, while the semantics range and the SetProgress value
        // stay in the unscaled -1..1 units.
        rule.onNodeWithText("+20 CC").assertIsDisplayed()
        val row = rule.onNode(slider)
        val info = row.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo]
        assertEquals(-1f..1f, info.range)
        row.performSemanticsAction(SemanticsActions.SetProgress) { it(-0.25f) }
        assertEquals(listOf(-0.25f), got)
    }

    @Test
    fun sliderTakesTheCallbackUnderEitherName() {
        val got = mutableListOf<Float>()
        rule.setContent {
            TheiaTheme { Column {
                SliderRow("a", 0f, 0f..4f, "%.1f", compact = true, onChange = { got += it })
                // The trailing lambda negates its value, so the expected list separates the two
                // callback forms: 2f comes from onChange on a, and -3f from b.
                SliderRow("b", 0f, 0f..4f, "%.1f") { got += -it }
            } }
        }
        rule.onNodeWithContentDescription("a").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        rule.onNodeWithContentDescription("b").performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(listOf(2f, -3f), got)
    }

    @Test
    fun disabledSliderIsNotEnabled() {
        rule.setContent { TheiaTheme { SliderRow("a", 1f, 0f..4f, "%.1f", enabled = false) {} } }
        rule.onNode(slider).assertIsNotEnabled()
        rule.onNodeWithText("1.0").assertIsDisplayed()
    }

    @Test
    fun toggleRowFlipsFromItsLabelUnlessDisabled() {
        val got = mutableListOf<Boolean>()
        rule.setContent {
            TheiaTheme { Column {
                ToggleRow("on", true, onToggle = { got += it })
                ToggleRow("off", false, onChecked = { got += it })
                // The third positional false leaves this row disabled, so clicking it must add
                // nothing. Clicking on and off reports their flipped states, false then true.
                ToggleRow("locked", false, false) { got += it }
            } }
        }
        rule.onNodeWithText("on").assertIsOn().performClick()
        rule.onNodeWithText("off").assertIsOff().performClick()
        rule.onNodeWithText("locked").performClick()
        assertEquals(listOf(false, true), got)
    }

    @Test
    fun sectionStartsFromEitherFlagAndToggles() {
        rule.setContent {
            TheiaTheme { Column {
                EditorSection("A", "a", expanded = false) { Text("body A") }
                EditorSection("B", "b", defaultExpanded = true) { Text("body B") }
            } }
        }
        rule.onNodeWithText("body B").assertIsDisplayed()
        // A collapsed section's body is absent from the semantics tree, so the check counts nodes
        // instead of asserting that the body is hidden.
        assertEquals(0, rule.onAllNodesWithText("body A").fetchSemanticsNodes().size)
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("body A").assertIsDisplayed()
        rule.onNodeWithText("B").performClick()
        assertEquals(0, rule.onAllNodesWithText("body B").fetchSemanticsNodes().size)
    }

    @Test
    fun dropdownShowsLabelsAndReportsRawOption() {
        val got = mutableListOf<String>()
        rule.setContent {
            TheiaTheme { OptionsDropdown("mode", listOf("strip", "filed"), "strip", optionLabel = { it.uppercase() }) { got += it } }
        }
        // The first click, on the uppercase label of the current option, opens the menu. Picking
        // FILED must then report the raw option filed, not its label.
        rule.onNodeWithText("STRIP").performClick()
        rule.onNodeWithText("FILED").performClick()
        assertEquals(listOf("filed"), got)
    }

    @Test
    fun disabledActionButtonDoesNotFire() {
        var clicks = 0
        rule.setContent {
            TheiaTheme { Column {
                ActionButton("go", onClick = { clicks++ })
                ActionButton("stop", onClick = { clicks += 10 }, enabled = false)
            } }
        }
        rule.onNodeWithText("go").performClick()
        rule.onNodeWithText("stop").performClick()
        // go adds 1 and stop would add 10, so a total of 1 shows that only the enabled button
        // fired.
        assertEquals(1, clicks)
    }
}
