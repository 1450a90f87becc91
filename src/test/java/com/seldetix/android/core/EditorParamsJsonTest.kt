/*
 * Round-trips an EditorParams with a non-default film, exposure and one custom tone curve through
 * toJson, a string and fromJson. It checks that the values, the curve's shape and a hand-added key
 * all come back.
 */
package com.seldetix.android.core

import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.CurvePoint
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditorParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved edits come back through EditorParams' JSON: values, curves and unknown keys survive. */
@RunWith(RobolectricTestRunner::class)
class EditorParamsJsonTest {
    @Test
    fun paramsSurviveAJsonRoundTrip() {
        val curve = ToneCurve.of(listOf(CurvePoint(0f, 0f), CurvePoint(0.5f, 0.7f), CurvePoint(1f, 1f)))
        val params = EditorParams().apply {
            filmId = "kodak_ektar_100"
            exposureEv = 1.25f
            toneCurves = ToneCurves.IDENTITY.with(CurveChannel.entries.first(), curve)
        }
        // The added key is not a field of EditorParams, and the last assertion expects the parsed
        // copy to write it out again.
        val json = params.toJson().put("future_key", "kept")
        val back = EditorParams.fromJson(JSONObject(json.toString()))
        assertEquals("kodak_ektar_100", back.filmId)
        assertEquals(1.25f, back.exposureEv)
        assertFalse(back.toneCurves.isDefault)
        // The curve's middle point (0.5, 0.7) must still evaluate to 0.7 after parsing, within
        // 1e-4 for float rounding.
        assertEquals(0.7f, back.toneCurves[CurveChannel.entries.first()].evaluate(0.5f), 1e-4f)
        assertEquals("kept", back.toJson().getString("future_key"))
    }
}
