/*
 * Drives the grade panel's curve, HSL, mixer and wheel editors and the edit-tools sheet through
 * Compose, on a view model that has two JPEGs open. Every editor test applies one gesture, checks
 * that the params moved, waits for a rendered frame that differs from the one before, then resets
 * and checks the neutral value. The sheet tests save, rename, overwrite and delete a preset. They
 * also apply a preset to the other photo and copy only chosen edit groups to it, reading the
 * result back from EditStore. Everything waits on the real view model, so the main looper is
 * advanced by hand between steps.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.R
import com.seldetix.android.ViewModelRule
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.ui.EditToolsSheet
import com.seldetix.android.feature.editor.ui.panels.ChannelMixerEditor
import com.seldetix.android.feature.editor.ui.panels.ColorEditor
import com.seldetix.android.feature.editor.ui.panels.ColorWheelEditor
import com.seldetix.android.feature.editor.ui.panels.GradePanel
import com.seldetix.android.ui.theme.TheiaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Issue 9: the grade panel's colour tools and the edit-tools sheet on the real view model with two photos. */
@RunWith(RobolectricTestRunner::class)
class GradePanelTest {
    @get:Rule val viewModels = ViewModelRule()
    private val rule = createComposeRule()

    /**
     * RuleChain puts ComposeHostRule outside the compose rule, so it is set up before the compose
     * rule and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(rule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: EditorViewModel
    private lateinit var photos: List<Uri>

    /**
     * Labels are looked up from the same string resources as the UI, with format arguments, so the
     * node matchers see the exact text on screen.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun photo(name: String, color: Int): Uri {
        val file = File(app.cacheDir, name)
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The left half is the solid colour; the right half is a gradient with blue fixed at 120.
        for (x in 0 until 64) for (y in 0 until 48) bitmap.setPixel(x, y, if (x < 32) color else Color.rgb(x * 4, y * 5, 120))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** Runs the main looper (the view model's loops use delay) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // A 60 s deadline, checked before each 20 ms step of the looper's clock.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Before
    fun openTwoPhotos() {
        // The two photos differ in their left halves: one warm, one blue.
        photos = listOf(photo("a.jpg", Color.rgb(180, 90, 60)), photo("b.jpg", Color.rgb(60, 120, 200)))
        vm = viewModels.create()
        // The engine must be up and idle before photos are opened.
        waitFor { vm.engine != null && !vm.busy }
        vm.openPhotos(photos)
        waitFor { vm.hasPhoto && !vm.busy && vm.rendered != null }
    }

    /**
     * A scrolling column, so performScrollTo can reach controls that fall below the short test
     * screen.
     */
    private fun show(content: @Composable () -> Unit) =
        rule.setContent { TheiaTheme { Column(Modifier.verticalScroll(rememberScrollState())) { content() } } }

    /** Waits until the grade after an edit has produced a different frame. */
    private fun assertPhotoChangesFrom(before: Bitmap) = waitFor { vm.rendered.let { it != null && !it.sameAs(before) } }

    @Test
    fun aCurvePointChangesThePhotoAndResets() {
        show { GradePanel(vm) }
        val before = vm.rendered!!
        rule.onNodeWithText(text(R.string.curve_edit)).performScrollTo().performClick()
        // A press away from the curve's points adds one there; dragging moves it.
        rule.onNodeWithContentDescription(text(R.string.curve_add_midpoint)).performTouchInput {
            // The press lands above the middle of the identity line and adds a point there.
            // Dragging up a tenth of the height must leave the new middle point above 0.7.
            down(Offset(width * 0.5f, height * 0.3f))
            moveBy(Offset(0f, -height * 0.1f))
            up()
        }
        rule.waitForIdle()
        val curve = vm.params.toneCurves[CurveChannel.RGB]
        // Three points: the two ends and the one just added.
        assertEquals(3, curve.points.size)
        assertTrue(curve.points[1].y > 0.7f)
        assertPhotoChangesFrom(before)
        // A press straight below that point, where the curve takes no new point, drags nothing.
        rule.onNodeWithContentDescription(text(R.string.curve_add_midpoint)).performTouchInput {
            // Starting below the point at 0.7 of the height and dragging up 0.3 reaches the
            // point's height. Even so, the curve must not change, because this press grabs
            // nothing.
            down(Offset(width * 0.5f, height * 0.7f))
            moveBy(Offset(0f, -height * 0.3f))
            up()
        }
        rule.waitForIdle()
        assertEquals(curve, vm.params.toneCurves[CurveChannel.RGB])
        rule.onNodeWithContentDescription(text(R.string.reset)).performClick()
        // Reset opens a popup. Only the "reset all" text inside that popup is clicked, so any
        // matching text outside it is ignored.
        rule.onNode(hasText(text(R.string.curve_reset_all)) and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
        assertEquals(ToneCurves.IDENTITY, vm.params.toneCurves)
    }

    @Test
    fun anHslBandChangesThePhotoAndResets() {
        show { ColorEditor(vm) }
        val before = vm.rendered!!
        rule.onNodeWithContentDescription(text(R.string.color_saturation, text(R.string.color_red)))
            .performScrollTo().performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertNotEquals(ColorAdjustments.NEUTRAL, vm.params.colorAdjustments)
        assertPhotoChangesFrom(before)
        rule.onNodeWithText(text(R.string.color_reset_all)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ColorAdjustments.NEUTRAL, vm.params.colorAdjustments)
    }

    @Test
    fun aMixerChangesThePhotoAndResets() {
        show { ChannelMixerEditor(vm) }
        val before = vm.rendered!!
        // The green slider here belongs to the red output row. A full right swipe must take
        // red.green to about 100, as checked below.
        rule.onNodeWithContentDescription(text(R.string.color_green)).performScrollTo().performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(100f, vm.params.channelMixer.red.green, 0.5f)
        assertPhotoChangesFrom(before)
        rule.onNodeWithText(text(R.string.mixer_reset_all)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ChannelMixer.IDENTITY, vm.params.channelMixer)
    }

    @Test
    fun aWheelChangesThePhotoAndResets() {
        show { ColorWheelEditor(vm) }
        val before = vm.rendered!!
        // A tap right of the disc centre pushes the master zone towards red.
        rule.onNodeWithContentDescription(text(R.string.wheels_master)).performScrollTo()
            .performTouchInput { click(centerRight.copy(x = centerRight.x - 20f)) }
        rule.waitForIdle()
        assertTrue(vm.params.colorWheels.master.strength > 50f)
        assertPhotoChangesFrom(before)
        rule.onNodeWithText(text(R.string.wheels_reset_all)).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(ColorWheels.NEUTRAL, vm.params.colorWheels)
    }

    /**
     * The sheet is shown on its own, with an empty trailing callback.
     */
    private fun sheet(presetsFirst: Boolean) = rule.setContent { TheiaTheme { EditToolsSheet(vm, presetsFirst) {} } }

    private fun clickWhenEnabled(label: String) {
        // Requiring a click action and the enabled state makes the wait last until the button can
        // really be pressed, for example once a name has been typed.
        val button = hasText(label) and hasClickAction() and isEnabled()
        waitFor { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // Semantics click: on the short test screen the sheet can push a button below its bottom edge.
        rule.onNode(button).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun saveVibrance(value: Float) {
        // The begin, change and finish sequence records the vibrance as a finished colour edit,
        // the same way a slider does.
        vm.beginColorEdit()
        vm.changeColors(vm.params.colorAdjustments.withVibrance(value))
        vm.finishColorEdit()
        waitFor { !vm.busy }
    }

    @Test
    fun aPresetIsSavedRenamedOverwrittenAndDeleted() {
        val presets = vm.editPresets
        waitFor { presets.ready && !presets.pending }
        // Deletes any presets left from an earlier run, waiting for each delete to finish, so the
        // list starts empty.
        presets.items.forEach { presets.delete(it.id); waitFor { !presets.pending } }
        sheet(presetsFirst = true)
        // The first click brings up the name field that the next line fills. The second click, on
        // the same label, saves the preset.
        clickWhenEnabled(text(R.string.edit_save_preset))
        rule.onNode(hasSetTextAction()).performTextReplacement("Warm")
        clickWhenEnabled(text(R.string.edit_save_preset))
        waitFor { presets.items.map { it.name } == listOf("Warm") }

        rule.onNodeWithContentDescription(text(R.string.edit_rename_named, "Warm")).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Cool")
        clickWhenEnabled(text(R.string.edit_rename_preset))
        waitFor { presets.items.map { it.name } == listOf("Cool") }

        // A snapshot of the preset's template as JSON, used to tell when it has been overwritten.
        val saved = presets.items.single().template.toJson().toString()
        saveVibrance(35f)
        // Saving the current edit over the preset must replace its template, now holding vibrance
        // 35, and keep the name "Cool".
        clickWhenEnabled(text(R.string.edit_save_current))
        waitFor { presets.items.single().template.toJson().toString() != saved }
        assertEquals("Cool", presets.items.single().name)

        rule.onNodeWithContentDescription(text(R.string.edit_delete_named, "Cool")).performClick()
        clickWhenEnabled(text(R.string.edit_delete_confirm))
        waitFor { presets.ready && !presets.pending && presets.items.isEmpty() }
    }

    @Test
    fun aPresetAppliesToTheOtherPhoto() {
        val presets = vm.editPresets
        waitFor { presets.ready && !presets.pending }
        // The vibrance is set before the preset is saved, so the preset carries 40.
        saveVibrance(40f)
        sheet(presetsFirst = true)
        clickWhenEnabled(text(R.string.edit_save_preset))
        rule.onNode(hasSetTextAction()).performTextReplacement("Apply me")
        clickWhenEnabled(text(R.string.edit_save_preset))
        waitFor { presets.items.any { it.name == "Apply me" } }
        // The transfer revision changes once a transfer has finished, which the wait below relies
        // on.
        val revision = vm.editTransferRevision
        // The row's apply-to-others preselects the other photo; then apply.
        clickWhenEnabled(text(R.string.edit_targets_all))
        // The label is formatted with 1, the number of target photos.
        clickWhenEnabled(text(R.string.edit_apply_targets, 1))
        waitFor { vm.editTransferRevision != revision }
        assertEquals(40f, EditStore.load(app, photos[1])!!.colorAdjustments.vibrance, 0f)
    }

    @Test
    fun colourAndCurvesCopyToTheOtherPhoto() {
        // Colour, curves and contrast are all edited, so the copy below can show which groups
        // travel and which stay behind.
        saveVibrance(25f)
        vm.beginCurveEdit()
        vm.changeCurves(ToneCurves.IDENTITY.with(CurveChannel.RGB, ToneCurve.IDENTITY.add(0.5f, 0.65f)))
        vm.finishCurveEdit()
        vm.params.contrast = 30f
        vm.scheduleGrade()
        waitFor { !vm.busy }
        sheet(presetsFirst = false)
        // Only colour and curves stay checked.
        listOf(R.string.edit_group_material, R.string.edit_group_decode, R.string.edit_group_film,
            R.string.edit_group_print, R.string.edit_group_light, R.string.edit_group_vignette).forEach {
            // Each click unchecks one group, leaving only colour and curves checked.
            rule.onNodeWithContentDescription(text(it)).performScrollTo().performClick()
        }
        val revision = vm.editTransferRevision
        clickWhenEnabled(text(R.string.edit_target_choose))
        clickWhenEnabled(text(R.string.edit_apply_targets, 1))
        waitFor { vm.editTransferRevision != revision }
        val other = EditStore.load(app, photos[1])!!
        // The other photo's stored curves must equal the source's.
        assertEquals(vm.params.toneCurves, other.toneCurves)
        assertEquals(25f, other.colorAdjustments.vibrance, 0f)
        // Light was not chosen, so the source's contrast stays behind.
        assertNotEquals(30f, other.contrast)
    }
}
