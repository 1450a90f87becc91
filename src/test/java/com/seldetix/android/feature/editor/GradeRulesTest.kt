/*
 * Checks the pure grading rules behind the curve editor and the copy-edits sheet, with no UI
 * involved. The curve tests build a `ToneCurve` with `add`, `move` and `remove`, then read it back
 * through `ToneCurves` and its flat lookup table. The transfer test captures an `EditTemplate`
 * from one `EditorParams` for two chosen groups. It applies that template to a second params
 * object and round-trips it through JSON. Robolectric is needed only because `StockCatalog.load`
 * reads from an Android `Application`.
 */
package com.seldetix.android.feature.editor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.HslBand
import com.seldetix.android.core.color.HslColor
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditGroup
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.StockCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the grade panel's curve editor and the copy-edits sheet. */
@RunWith(RobolectricTestRunner::class)
class GradeRulesTest {
    /**
     * Lifts only the red curve at x = 0.5 to 0.7, then reads three samples from the flat table:
     * red's middle sample, green's middle sample and red's last sample.
     */
    @Test
    fun curveTableFollowsTheEditedChannelOnly() {
        val lifted = ToneCurve.IDENTITY.add(0.5f, 0.7f)
        val table = ToneCurves.IDENTITY.with(CurveChannel.RED, lifted).table()
        val size = ToneCurves.TABLE_SIZE
        // The table holds five rows of `TABLE_SIZE` floats each, laid end to end.
        assertEquals(size * 5, table.size)
        // Row order is CurveChannel order; the middle sample of each row reads x = 0.5.
        assertEquals(0.7f, table[CurveChannel.RED.ordinal * size + size / 2], 1e-4f)
        // Green was never edited, so its middle sample stays on the identity line at 0.5.
        assertEquals(0.5f, table[CurveChannel.GREEN.ordinal * size + size / 2], 1e-4f)
        // The last sample of the red row must be exactly 1 (zero tolerance), so the top endpoint
        // stays pinned after an interior lift.
        assertEquals(1f, table[CurveChannel.RED.ordinal * size + size - 1], 0f)
    }

    @Test
    fun curvePointsStayOrderedAndEndsStay() {
        // The two points are added out of x order (0.6 first, then 0.3), yet the list comes back
        // sorted between the fixed ends 0 and 1.
        val curve = ToneCurve.IDENTITY.add(0.6f, 0.4f).add(0.3f, 0.5f)
        assertEquals(listOf(0f, 0.3f, 0.6f, 1f), curve.points.map { it.x })
        // An interior point cannot pass its neighbours, and the ends cannot be removed.
        assertEquals(0.59f, curve.move(1, 0.9f, 0.5f).points[1].x, 1e-6f)
        // Removing index 0, an end point, returns a curve equal to the original.
        assertEquals(curve, curve.remove(0))
        // Removing index 2, the interior point at 0.6, leaves 0, 0.3 and 1.
        assertEquals(3, curve.remove(2).points.size)
        // Any non-identity curve on any channel, LUMA here, clears `isDefault` for the whole set.
        assertFalse(ToneCurves.IDENTITY.with(CurveChannel.LUMA, curve).isDefault)
    }

    /**
     * The source differs from defaults in four fields, but only the CURVES and COLOR groups are
     * captured. The curves and colour must therefore arrive in the result, while vignette and
     * contrast must not.
     */
    @Test
    fun transferCarriesOnlyTheChosenGroups() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Film and paper stock lists are loaded from the app's bundled data and passed to
        // `applyTo`.
        val (films, papers) = StockCatalog.load(app)
        val source = EditorParams().apply {
            toneCurves = ToneCurves.IDENTITY.with(CurveChannel.RGB, ToneCurve.IDENTITY.add(0.5f, 0.6f))
            colorAdjustments = colorAdjustments.with(HslColor.entries[0], HslBand(hue = 20f))
            vignetteAmount = 40f
            contrast = 30f
        }
        val template = EditTemplate.capture(source, setOf(EditGroup.CURVES, EditGroup.COLOR))
        val target = EditorParams().apply { contrast = -10f }
        // `params` is forced non-null, so the test fails outright if the apply yields no params.
        val result = template.applyTo(target, false, films, papers).params!!
        assertEquals(source.toneCurves, result.toneCurves)
        assertEquals(source.colorAdjustments, result.colorAdjustments)
        // Vignette was outside the captured groups, so the target keeps its default 0 rather than
        // the source's 40.
        assertEquals(0f, result.vignetteAmount, 0f)
        // The target's own contrast of -10 survives; the source's 30 is not copied.
        assertEquals(-10f, result.contrast, 0f)
        // The group set must survive serialisation through `toJson` and back through `fromJson`.
        assertTrue(EditTemplate.fromJson(template.toJson()).groups == setOf(EditGroup.CURVES, EditGroup.COLOR))
    }
}
