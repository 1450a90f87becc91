/*
 * Turns a bitmap into coarse tone and color statistics, then maps those statistics plus a chosen
 * style onto editor parameters. analyze reads one sampled row at a time into a 256-bin luma
 * histogram and per-category counters, and returns null when too few opaque samples exist.
 * recommend needs that non-null result: it scores film ids per style, picks a color film and a
 * matching paper from the supplied stocks, and overwrites most grading fields on a copy of the
 * base parameters.
 */
package com.seldetix.android.core.develop

import android.graphics.Bitmap
import android.graphics.Color
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.Stock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object SmartDevelop {
    const val VERSION = 1

    fun analyze(bitmap: Bitmap): SmartPhotoAnalysis? {
        // Sample roughly a 160x160 grid of pixels regardless of image size
        val xStep = max(1, (bitmap.width + 159) / 160)
        val yStep = max(1, (bitmap.height + 159) / 160)
        // One full-width buffer is reused for every sampled row, although only every xStep-th
        // entry is read.
        val row = IntArray(bitmap.width)
        val histogram = IntArray(256)
        var count = 0
        var saturationSum = 0.0
        var warm = 0
        var neutral = 0
        var green = 0
        var blue = 0
        var bright = 0
        var dark = 0
        var neutralCast = 0.0
        var lumaDiff = 0.0
        var diffCount = 0
        for (y in 0 until bitmap.height step yStep) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            // Reset per row so detail only measures steps between horizontally adjacent samples of
            // the same row.
            var previousLuma: Float? = null
            for (x in 0 until bitmap.width step xStep) {
                val color = row[x]
                // Mostly transparent pixels add to no counter and break the neighbor chain for
                // detail.
                if (Color.alpha(color) < 128) { previousLuma = null; continue }
                val r = Color.red(color) / 255f
                val g = Color.green(color) / 255f
                val b = Color.blue(color) / 255f
                val maxC = max(r, max(g, b))
                val minC = min(r, min(g, b))
                // The guard keeps near-black pixels from dividing by zero.
                val saturation = if (maxC <= 0.001f) 0f else (maxC - minC) / maxC
                // Rec. 709 luma weights, applied to the 0..1 channel values as stored.
                val luma = 0.2126f * r + 0.7152f * g + 0.0722f * b
                // For example, luma 0.5 lands in bin 127.
                histogram[(luma * 255f).toInt().coerceIn(0, 255)]++
                count++
                saturationSum += saturation.toDouble()
                // These tests are independent, so one sample can fall into several categories,
                // such as dark and green when luma is between 0.15 and 0.16.
                if (luma > 0.97f) bright++
                if (luma < 0.16f) dark++
                if (g > r * 1.12f && g > b * 1.08f && luma > 0.15f) green++
                if (b > r * 1.15f && b > g * 1.04f && luma > 0.15f) blue++
                if (r > b * 1.25f && r > g * 1.02f && saturation > 0.12f && luma > 0.12f) warm++
                if (saturation < 0.18f && luma in 0.15f..0.85f) {
                    // For near-gray midtones, the value added below is red minus blue relative to
                    // brightness: r=0.6, b=0.5 adds 0.1/0.61 ≈ 0.16, and a positive sum means a
                    // warm cast.
                    neutral++
                    neutralCast += ((r - b) / (maxC + 0.01f)).toDouble()
                }
                // The detail value is the mean absolute luma step between neighboring samples.
                previousLuma?.let { lumaDiff += abs(luma - it).toDouble(); diffCount++ }
                previousLuma = luma
            }
        }
        // Below 32 samples there is no result, so the divisions by count below never see zero.
        if (count < 32) return null
        // Walks the cumulative histogram to the target rank: with 1000 samples, p=0.05 gives
        // target 50, and the first bin whose running total reaches 50 is returned as bin/255.
        fun percentile(p: Float): Float {
            val target = max(1, (count * p).toInt())
            var cumulative = 0
            histogram.forEachIndexed { index, item ->
                cumulative += item
                // A non-local return out of the inline forEachIndexed, ending percentile at once.
                if (cumulative >= target) return index / 255f
            }
            return 1f
        }
        // neutralBalance counts only when neutral samples exceed 2% of all samples; otherwise it
        // is 0, which leaves recommend's temperature at 0.
        return SmartPhotoAnalysis(
            median = percentile(0.5f),
            low = percentile(0.05f),
            high = percentile(0.95f),
            clippedHighlights = bright.toFloat() / count,
            darkFraction = dark.toFloat() / count,
            saturation = (saturationSum / count).toFloat(),
            greenFraction = green.toFloat() / count,
            blueFraction = blue.toFloat() / count,
            warmFraction = warm.toFloat() / count,
            neutralBalance = if (neutral > count * 0.02f) (neutralCast / neutral).toFloat() else 0f,
            detail = if (diffCount > 0) (lumaDiff / diffCount).toFloat() else 0f
        )
    }

    fun recommend(base: EditorParams, analysis: SmartPhotoAnalysis, style: SmartDevelopStyle, films: List<Stock>, papers: List<Stock>): EditorParams {
        val scores = mutableMapOf<String, Float>()
        // Later calls with the same id overwrite earlier ones.
        fun candidate(id: String, score: Float) { scores[id] = score }
        when (style) {
            SmartDevelopStyle.Natural -> {
                candidate("kodak_portra_400", 5f + if (analysis.highContrast) 3f else 0f)
                candidate("fujifilm_pro_400h", 3f + analysis.greenFraction * 10f)
                candidate("kodak_ektar_100", 2f + (if (analysis.muted) 4f else 0f) + (if (analysis.median > 0.55f) 1f else 0f))
                // In low light this film scores 9, beating portra_400 even at its high-contrast 8.
                candidate("kodak_portra_800", 2f + if (analysis.lowLight) 7f else 0f)
            }
            SmartDevelopStyle.Cinema -> {
                candidate("kodak_vision3_250d", 5f + (analysis.greenFraction + analysis.blueFraction) * 8f)
                candidate("kodak_vision3_500t", 2f + analysis.warmFraction * 6f + if (analysis.lowLight) 7f else 0f)
                candidate("kodak_vision3_200t", 3f + analysis.warmFraction * 7f + if (analysis.highContrast) 2f else 0f)
                candidate("kodak_portra_400", 2f + if (analysis.clippedHighlights > 0.12f) 8f else 0f)
            }
            SmartDevelopStyle.Vintage -> {
                candidate("kodak_gold_200", 5f + analysis.warmFraction * 5f)
                candidate("fujifilm_c200", 3f + analysis.greenFraction * 10f)
                candidate("kodak_portra_160", 3f + if (analysis.highContrast) 4f else 0f)
                candidate("kodak_portra_800", 2f + if (analysis.lowLight) 7f else 0f)
            }
        }
        // Unscored color films rank last; fall back to the current film when no color film exists
        val colorFilm = films.filterNot { it.monochrome }.maxByOrNull { scores[it.id] ?: -100f } ?: films.firstOrNull { it.id == base.filmId }
        val selectedFilm = colorFilm?.id ?: base.filmId
        // Papers must share the chosen film's monochrome flag; with no film, only color papers
        // qualify.
        val matchingPapers = papers.filter { it.monochrome == (colorFilm?.monochrome ?: false) }
        val selectedPaper = when (style) {
            // Preference lists are tried in order; if none matches, the first matching paper is
            // used, then base.paperId.
            SmartDevelopStyle.Natural -> listOf(colorFilm?.targetPrint.orEmpty(), "kodak_portra_endura")
            SmartDevelopStyle.Cinema -> if (analysis.highContrast) listOf("kodak_2393", "kodak_2383") else listOf("kodak_2383", "kodak_2393")
            SmartDevelopStyle.Vintage -> listOf("kodak_ektacolor_edge", colorFilm?.targetPrint.orEmpty())
        }.firstOrNull { id -> matchingPapers.any { it.id == id } } ?: matchingPapers.firstOrNull()?.id ?: base.paperId
        return base.copy().apply {
            filmId = selectedFilm
            paperId = selectedPaper
            autoExposure = true
            // highContrast is tested first, so an image that is also low-light gets
            // protect_highlights.
            autoExposureMethod = when {
                analysis.highContrast -> "protect_highlights"
                analysis.lowLight -> "protect_shadows"
                else -> "balanced"
            }
            // Low light takes priority over clipped highlights.
            exposureEv = when {
                analysis.lowLight -> -0.12f
                analysis.clippedHighlights > 0.08f -> -0.10f
                else -> 0f
            }
            printExposure = 1.0f
            mFilterShift = 0f
            yFilterShift = 0f
            // A balance of 0.3 gives -0.054; balances beyond about ±0.556 hit the ±0.10 clamp.
            temperature = (-analysis.neutralBalance * 0.18f).coerceIn(-0.10f, 0.10f)
            tint = 0f
            gradeExposure = 0f
            highlights = if (analysis.highContrast) -18f else -5f
            shadows = if (analysis.lowLight) 12f else if (analysis.darkFraction > 0.25f) 8f else 2f
            contrast = when (style) {
                SmartDevelopStyle.Natural -> if (analysis.span < 0.35f) 8f else 2f
                SmartDevelopStyle.Cinema -> if (analysis.highContrast) 5f else 14f
                SmartDevelopStyle.Vintage -> if (analysis.span < 0.35f) -2f else -9f
            }
            brightness = 0f
            // Near-colorless images cap the result at 0, so Natural's 3 and Cinema's 12 become 0
            // while Vintage keeps -10.
            saturation = when (style) {
                SmartDevelopStyle.Natural -> if (analysis.saturation > 0.55f) -6f else 3f
                SmartDevelopStyle.Cinema -> if (analysis.saturation > 0.60f) 1f else 12f
                SmartDevelopStyle.Vintage -> -10f
            }.let { if (analysis.saturation < 0.04f) min(it, 0f) else it }
            blackPoint = if (style == SmartDevelopStyle.Cinema && !analysis.lowLight) 2f else 0f
            whitePoint = 0f
            cbShadowTemp = if (style == SmartDevelopStyle.Cinema) -6f else 0f
            cbShadowTint = 0f
            cbMidTemp = 0f
            cbMidTint = 0f
            cbHighTemp = when (style) { SmartDevelopStyle.Cinema -> 3f; SmartDevelopStyle.Vintage -> 4f; SmartDevelopStyle.Natural -> 0f }
            cbHighTint = 0f
            grainActive = true
            // Low light scales the style's grain, e.g. Vintage 1.05 × 0.55 = 0.5775.
            grainAmount = when (style) { SmartDevelopStyle.Natural -> 0.40f; SmartDevelopStyle.Cinema -> 0.75f; SmartDevelopStyle.Vintage -> 1.05f } * if (analysis.lowLight) 0.55f else 1f
            halationActive = true
            halationAmount = if (style == SmartDevelopStyle.Cinema) 0.55f else 0.30f
            halationScatterAmount = 0.60f
            halationBoostEv = 0f
            glareActive = true
            glareAmount = if (analysis.highContrast) 0.25f else 0.4f
            vignetteAmount = when (style) { SmartDevelopStyle.Cinema -> 8f; SmartDevelopStyle.Vintage -> 10f; SmartDevelopStyle.Natural -> 0f }
            vignetteSize = 60f
            vignetteFeather = 80f
            // These three stamps record which style, analysis and recommender version produced the
            // parameters.
            smartDevelopStyle = style.id
            smartDevelopSummary = analysis.summary()
            smartDevelopVersion = VERSION
        }
    }
}
