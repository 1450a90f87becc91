/*
 * Checks the engine client against the engine it runs on in these tests, in three cases. A 3x2
 * bitmap must render back to its own codes and, after one EV of exposure, to the sRGB encoding of
 * twice its linear value. A cancel sent from the test thread must end a large render running on
 * another thread. A curve grade must move grey levels along the master and red curves, both in the
 * graded bitmap and in the float rows.
 */
package com.seldetix.android.engine

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.CurvePoint
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.model.EditorParams
import kotlin.concurrent.thread
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's engine classes against the native stand-in: render, exposure, cancel, curve grade. */
@RunWith(RobolectricTestRunner::class)
class EngineStandInTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Copies every row of the result into a new array, four shorts per pixel.
     */
    private fun NativeRenderResult.pixels() = ShortArray(width * height * 4).also { readRows(0, height, it) }

    /**
     * sRGB encoding; linear values above 1 are clipped first, so doubled highlights top out at 1.
     * For example, 0.5 encodes to 1.055 * 0.5^(1/2.4) - 0.055, about 0.735.
     */
    private fun srgbEncode(linear: Float) =
        if (linear <= 0.0031308f) linear * 12.92f else 1.055f * linear.coerceAtMost(1f).pow(1 / 2.4f) - 0.055f

    @Test
    fun renderedRowsFollowTheInputAndTheExposure() {
        val codes = intArrayOf(0, 40, 90, 128, 200, 255)
        // Pixel i takes red codes[i], green codes[5 - i] and blue codes[(i + 2) % 6], so each
        // channel meets every code in a different pixel. For pixel 0 that gives red 0, green 255
        // and blue 90.
        val argb = IntArray(6) { i -> (0xFF shl 24) or (codes[i] shl 16) or (codes[5 - i] shl 8) or codes[(i + 2) % 6] }
        val params = EditorParams()
        EngineClient.create(context).use { engine ->
            engine.openBitmap(Bitmap.createBitmap(argb, 3, 2, Bitmap.Config.ARGB_8888), params.openJson(3, 2))
            val plain = engine.renderForExport().use { it.pixels() }
            params.exposureEv = 1f
            engine.setChangedParams(params.deltaJson(3, 2))
            val brighter = engine.renderExportOnce().use { it.pixels() }
            for (i in argb.indices) for (c in 0..2) {
                // Shifts of 16, 8 and 0 pick red, green and blue, in the same order as the first
                // three shorts of each rendered pixel.
                val code = (argb[i] shr (16 - 8 * c)) and 0xFF
                val at = i * 4 + c
                // The shorts are signed, so masking with 0xFFFF reads them back as 0..65535.
                assertEquals(code / 255f, (plain[at].toInt() and 0xFFFF) / 65535f, 0.002f)
                assertEquals(srgbEncode(ColorPipeline.srgbToLinear(code) * 2f), (brighter[at].toInt() and 0xFFFF) / 65535f, 0.002f)
                // Full alpha 0xFFFF reads as -1 in a signed short.
                assertEquals(-1, plain[i * 4 + 3].toInt())
            }
        }
    }

    @Test
    fun cancelFromAnotherThreadEndsTheRunningRender() {
        // Six million grey pixels, so the render runs long enough for the cancel to land during
        // it.
        val (w, h) = 3000 to 2000
        EngineClient.create(context).use { engine ->
            engine.open(FloatArray(w * h * 3) { 0.5f }, w, h, 3, EditorParams().openJson(w, h))
            var failure: Throwable? = null
            val render = thread { failure = runCatching { engine.renderForExport().close() }.exceptionOrNull() }
            // Cancelling over and over until the thread ends means it does not matter whether the
            // first cancel comes before the render starts.
            while (render.isAlive) engine.cancel()
            render.join()
            assertTrue("$failure", failure is SpkException && failure!!.message!!.contains("cancel", ignoreCase = true))
            assertTrue(engine.progressSnapshot().cancelled)
        }
    }

    @Test
    fun curveGradeMovesPixelsAlongTheCurve() {
        val master = ToneCurve.of(listOf(CurvePoint(0f, 0f), CurvePoint(0.5f, 0.75f), CurvePoint(1f, 1f)))
        val red = ToneCurve.of(listOf(CurvePoint(0f, 0f), CurvePoint(1f, 0.5f)))
        val curves = ToneCurves.IDENTITY.with(CurveChannel.RGB, master).with(CurveChannel.RED, red)
        val grade = Grade(1f, 1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, FloatArray(3), FloatArray(3), FloatArray(3), curves = curves)
        val levels = intArrayOf(0, 8192, 16384, 32768, 49152, 65535)
        val rgba16 = ShortArray(24) { i -> if (i % 4 == 3) -1 else levels[i / 4].toShort() }
        val (bitmap, _) = ColorPipeline.applyGradeToBitmap(rgba16, 3, 2, grade)
        // Fills 18 floats, three per pixel for the six pixels, which the loop reads as red, green
        // and blue.
        val floats = FloatArray(18).also { grade.nativeRows(rgba16, 0, 3, 2, 0, 2, it) }
        for (i in levels.indices) {
            val g = master.evaluate(levels[i] / 65535f)
            val pixel = bitmap.getPixel(i % 3, i / 3)
            // Red goes through the master curve and then the red curve, which halves it. For level
            // 32768 (about 0.5) the master gives 0.75, so red should read about 0.375. The
            // tolerance of 1.5/255 allows for 8-bit rounding.
            assertEquals(g * 0.5f, ((pixel shr 16) and 0xFF) / 255f, 1.5f / 255)
            assertEquals(g, ((pixel shr 8) and 0xFF) / 255f, 1.5f / 255)
            assertEquals(g, floats[i * 3 + 2], 0.002f)
            assertEquals(g * 0.5f, floats[i * 3], 0.002f)
        }
    }
}
