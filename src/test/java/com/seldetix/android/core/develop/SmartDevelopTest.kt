/*
 * Exercises SmartDevelop in two steps. analyze turns a Bitmap into a SmartPhotoAnalysis, and
 * recommend maps that analysis and a style onto a copy of base EditorParams, picking film and
 * paper ids from the catalog loaded from the app's assets. Photos are painted pixel by pixel from
 * a colour function. The hand-built balanced analysis separates the effects of style from the
 * effects of the photo. The expected ids, numbers and summary phrases pin the current rules, so
 * changing a rule in SmartDevelop means updating these values.
 */
package com.seldetix.android.core.develop

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.StockCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The photo analysis and the style rules that turn it into starting params, on the app's stock catalog. */
@RunWith(RobolectricTestRunner::class)
class SmartDevelopTest {
    /**
     * Loaded lazily so the Robolectric application exists before the assets are read; first holds
     * the films and second the papers, in the order recommend takes them.
     */
    private val catalog by lazy { StockCatalog.load(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * Defaults to 80×60 = 4800 pixels; color receives x and y, so a function of x alone paints
     * vertical stripes.
     */
    private fun photo(width: Int = 80, height: Int = 60, color: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until height) for (x in 0 until width) setPixel(x, y, color(x, y))
        }

    /**
     * The !! turns a null analysis into a failure here rather than in each test that uses the
     * result.
     */
    private fun analyze(color: (Int, Int) -> Int) = SmartDevelop.analyze(photo(color = color))!!

    private fun recommend(analysis: SmartPhotoAnalysis, style: SmartDevelopStyle, base: EditorParams = EditorParams()) =
        SmartDevelop.recommend(base, analysis, style, catalog.first, catalog.second)

    /** Mid-tone, moderately saturated, no dominant colour. */
    private val balanced = SmartPhotoAnalysis(
        median = 0.45f, low = 0.2f, high = 0.7f, clippedHighlights = 0f, darkFraction = 0.05f,
        saturation = 0.3f, greenFraction = 0f, blueFraction = 0f, warmFraction = 0f,
        neutralBalance = 0f, detail = 0.05f,
    )

    @Test
    fun tooFewVisiblePixelsGiveNoAnalysis() {
        // A 5×5 photo has only 25 pixels and a fully transparent one has no visible pixels, so
        // both must give null rather than an analysis.
        assertNull(SmartDevelop.analyze(photo(5, 5) { _, _ -> Color.GRAY }))
        assertNull(SmartDevelop.analyze(photo { _, _ -> Color.TRANSPARENT }))
    }

    @Test
    fun darkPhotoIsDevelopedToProtectItsShadows() {
        // Red cycles through 20..29 across x, so every pixel is near black with a little
        // variation: low light, but not high contrast.
        val analysis = analyze { x, _ -> Color.rgb(20 + x % 10, 18, 25) }
        assertTrue(analysis.lowLight)
        assertFalse(analysis.highContrast)
        assertEquals("暗部较多", analysis.summary().substringBefore(" · "))
        val params = recommend(analysis, SmartDevelopStyle.Natural)
        assertEquals("protect_shadows", params.autoExposureMethod)
        assertEquals(-0.12f, params.exposureEv)
        assertEquals(12f, params.shadows)
        assertEquals("kodak_portra_800", params.filmId)
        // The expected grain is Natural's 0.40 for the balanced photo scaled by 0.55 for this dark
        // one.
        assertEquals(0.40f * 0.55f, params.grainAmount, 1e-6f)
    }

    @Test
    fun hardContrastProtectsHighlights() {
        // 40% black, 60% white: the median is white, so the photo is not low light.
        val analysis = analyze { x, _ -> if (x < 32) Color.BLACK else Color.WHITE }
        assertTrue(analysis.highContrast)
        assertFalse(analysis.lowLight)
        val cinema = recommend(analysis, SmartDevelopStyle.Cinema)
        assertEquals("protect_highlights", cinema.autoExposureMethod)
        assertEquals(-0.10f, cinema.exposureEv)
        assertEquals(-18f, cinema.highlights)
        assertEquals(5f, cinema.contrast)
        // Many clipped highlights move the cinema look to a negative film, and high contrast to the softer print.
        assertEquals("kodak_portra_400", cinema.filmId)
        assertEquals("kodak_2393", cinema.paperId)
        // The balanced analysis under the same Cinema style gets the other print, so the paper
        // choice depends on the analysis and not on the style alone.
        assertEquals("kodak_2383", recommend(balanced, SmartDevelopStyle.Cinema).paperId)
    }

    @Test
    fun styleChangesTheRecommendedFilmAndLook() {
        // A base contrast of 50 is only there so the end of the test can check that recommend left
        // its input untouched.
        val base = EditorParams().apply { contrast = 50f }
        val natural = recommend(balanced, SmartDevelopStyle.Natural, base)
        val cinema = recommend(balanced, SmartDevelopStyle.Cinema, base)
        val vintage = recommend(balanced, SmartDevelopStyle.Vintage, base)
        assertEquals(listOf("kodak_portra_400", "kodak_vision3_250d", "kodak_gold_200"), listOf(natural, cinema, vintage).map { it.filmId })
        assertEquals("kodak_ektacolor_edge", vintage.paperId)
        // Exact float equality is intended here: for a balanced photo the grain values are
        // expected to be the style constants themselves, with no scaling.
        assertEquals(listOf(0.40f, 0.75f, 1.05f), listOf(natural, cinema, vintage).map { it.grainAmount })
        assertEquals(listOf(3f, 12f, -10f), listOf(natural, cinema, vintage).map { it.saturation })
        assertEquals(listOf("natural", "cinema", "vintage"), listOf(natural, cinema, vintage).map { it.smartDevelopStyle })
        assertEquals("明暗均衡", cinema.smartDevelopSummary)
        // The result carries SmartDevelop.VERSION along with the style name and summary.
        assertEquals(SmartDevelop.VERSION, cinema.smartDevelopVersion)
        // The recommendation is a copy: the params it started from are left as they were.
        assertEquals(50f, base.contrast)
        assertEquals("", base.smartDevelopStyle)
    }

    @Test
    fun greenPhotoLeansToGreenFriendlyFilms() {
        val analysis = analyze { _, _ -> Color.rgb(60, 160, 70) }
        // Every pixel is the same green, so the green fraction is exactly 1.
        assertEquals(1f, analysis.greenFraction)
        assertTrue("绿色较多" in analysis.summary())
        assertEquals("fujifilm_pro_400h", recommend(analysis, SmartDevelopStyle.Natural).filmId)
        assertEquals("fujifilm_c200", recommend(analysis, SmartDevelopStyle.Vintage).filmId)
    }

    @Test
    fun greyPhotoGetsNoExtraSaturationAndAWarmCastIsCooled() {
        // Equal channels ramping from 100 to 179 make a muted photo with no cast, so Natural adds
        // neither saturation nor a temperature shift.
        val grey = analyze { x, _ -> Color.rgb(100 + x, 100 + x, 100 + x) }
        assertTrue(grey.muted)
        assertEquals(0f, recommend(grey, SmartDevelopStyle.Natural).saturation, 0f)
        assertEquals(0f, recommend(grey, SmartDevelopStyle.Natural).temperature, 0f)
        // With red above green above blue, the neutral balance comes out positive, and the
        // recommendation counters it with a negative temperature.
        val warmCast = analyze { _, _ -> Color.rgb(140, 128, 120) }
        assertTrue(warmCast.neutralBalance > 0f)
        assertTrue(recommend(warmCast, SmartDevelopStyle.Natural).temperature < 0f)
    }
}
