/*
 * Converts 16-bit sensor code triples into graded, encoded RGB floats, either one pixel at a time
 * in Kotlin or by handing whole rows to NativeCurveGrade. grade runs white balance, exposure,
 * contrast and brightness (or one lookup per channel from prebuilt tables), then shadow and
 * highlight lifts, the black/white point remap and saturation. After that come the optional color,
 * mixer and wheel stages, a tonal color-balance bias, clamping and tone curves, and gradeAt
 * multiplies in a radial vignette. The lazy tables, uniform block and brightness buffer are built
 * on first use and shared by both paths. nativeRows may only be called while usesNativeGrade is
 * true.
 */
package com.seldetix.android.engine

import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.ToneCurves
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/**
 * From here down we are in perceptual (gamma) territory: the float frame stores
 * encoded v^2.2 sensor-RGB. Exposure and brightness are power functions on the
 * encoded values, contrast pivots on a mid grey, saturation is luma mixing, and
 * balance is an additive bias.
 */
class Grade(
    private val wbR: Float, private val wbG: Float, private val wbB: Float,
    private val exposureGain: Float, private val contrast: Float, private val brightness: Float,
    private val saturation: Float, private val highlights: Float, private val shadows: Float,
    private val blackPoint: Float, private val whitePoint: Float,
    private val cbShadow: FloatArray, private val cbMid: FloatArray, private val cbHigh: FloatArray,
    private val vignetteAmount: Float = 0f,
    private val vignetteSize: Float = 0.5f,
    private val vignetteFeather: Float = 0.7f,
    private val curves: ToneCurves = ToneCurves.IDENTITY,
    private val colors: ColorAdjustments = ColorAdjustments.NEUTRAL,
    private val mixer: ChannelMixer = ChannelMixer.IDENTITY,
    private val wheels: ColorWheels = ColorWheels.NEUTRAL,
) {
    /**
     * Contrast pivot, and the luminance that tonePosition places at 0.5.
     */
    private val midGrey = 0.4614f
    // The pipeline stores encoded sensor RGB, so the linear exposure gain is
    // applied through the 1/2.2 power.
    private val encodedExposureGain = exposureGain.toDouble().pow(1.0 / 2.2).toFloat()
    /**
     * Contrast 0.5 gives gain 1.6, so 0.6 becomes (0.6 - 0.4614) * 1.6 + 0.4614 ≈ 0.683.
     */
    private val contrastGain = 1f + contrast * 1.2f
    /**
     * Remap divisor: with both points at 0.1 the span is 0.8, and 0.5 maps to (0.5 - 0.1) / 0.8 =
     * 0.5. The 0.05 floor keeps the division finite and positive when the points overlap.
     */
    private val pointSpan = (1f - blackPoint - whitePoint).coerceAtLeast(0.05f)
    /**
     * Lets grade skip the balance bias; each balance array is read at indices 0 to 2.
     */
    private val balanceNeutral = cbShadow.all { it == 0f } && cbMid.all { it == 0f } && cbHigh.all { it == 0f }

    // Brightness exponent scale = 1 + brightness * 0.8; positive values brighten,
    // negative values darken, zero is exactly neutral.
    private val brightnessChannels: Array<FloatArray>? by lazy {
        // Not built when brightness is zero, or when rows go through NativeCurveGrade, which reads
        // nativeBrightness instead.
        if (brightness == 0f || usesNativeGrade) return@lazy null
        // Bakes white balance, exposure, contrast and brightness into 65536 entries per channel,
        // indexed by the raw code, so grade avoids a pow per pixel.
        Array(3) { channel ->
            val wb = when (channel) { 0 -> wbR; 1 -> wbG; else -> wbB }
            FloatArray(65536) { code ->
                val encoded = code / 65535f * wb
                val adaptedExposure = if (encodedExposureGain == 1f) 1f else encodedExposureGain
                val exposed = encoded * adaptedExposure
                val contrasted = if (contrast == 0f) exposed else (exposed - midGrey) * contrastGain + midGrey
                // Brightness 0.5 gives exponent 1 / 1.4 ≈ 0.714, lifting 0.25 to about 0.372.
                powAtLeast0(contrasted, 1f / (1f + brightness * 0.8f))
            }
        }
    }
    // Vignette: radius = 0.08 + size * 0.85,
    // feather = 0.08 + feather * 1.7, and amount maps to at most 2.5 stops.
    private val vignetteGains = if (vignetteAmount > 0f) FloatArray(1025) { index ->
        val radial = index / 1024f
        // Smoothstep of the normalized radius; index 512 gives 0.5.
        val feather = radial * radial * (3f - 2f * radial)
        // Stops are divided by 2.2 to act on encoded values: amount 1 at index 512 gives 2^(-2.5 *
        // 0.5 / 2.2) ≈ 0.674, and index 1024 gives about 0.455.
        2.0.pow((vignetteAmount.coerceIn(0f, 1f) * -2.5f * feather / 2.2f).toDouble()).toFloat()
    } else null
    /**
     * Covers only the basic stages; curves, color, mixer, wheels and vignette are tested
     * separately by isIdentity and grade.
     */
    private val identity = wbR == 1f && wbG == 1f && wbB == 1f &&
        encodedExposureGain == 1f && contrast == 0f && brightness == 0f &&
        highlights == 0f && shadows == 0f && blackPoint == 0f && whitePoint == 0f &&
        saturation == 1f && cbShadow.all { it == 0f } && cbMid.all { it == 0f } && cbHigh.all { it == 0f }

    /**
     * One array for the native side, in the order colors, mixer, wheels.
     */
    private val colorUniforms: FloatArray by lazy { colors.uniforms() + mixer.uniforms() + wheels.uniforms() }

    private val curveTable: FloatArray by lazy { curves.table() }

    // Uniform block handed to the native grading code.
    private val nativeUniforms: FloatArray by lazy { floatArrayOf(
        wbR, wbG, wbB, encodedExposureGain, contrast, brightness, saturation, highlights, shadows,
        blackPoint, whitePoint, *cbShadow, *cbMid, *cbHigh,
        vignetteAmount, vignetteSize, vignetteFeather, if (curves.isIdentity) 0f else 1f,
        if (identity && colors.isNeutral && mixer.isNeutral && wheels.isNeutral) 1f else 0f,
    ) }
    /**
     * Three 65536-entry tables of 4-byte values in native byte order, filled by the native code
     * from nativeUniforms; null when brightness is zero.
     */
    private val nativeBrightness: ByteBuffer? by lazy {
        if (brightness == 0f) null
        else ByteBuffer.allocateDirect(3 * 65536 * 4).order(ByteOrder.nativeOrder()).also {
            NativeCurveGrade.prepareBrightness(nativeUniforms, it)
        }
    }

    /**
     * True only when every stage, vignette and curves included, leaves pixels unchanged.
     */
    internal val isIdentity: Boolean get() = identity && vignetteGains == null && curves.isIdentity &&
        colors.isNeutral && mixer.isNeutral && wheels.isNeutral
    /**
     * True when any curve, color, mixer or wheel stage is active; the basic stages alone keep this
     * false.
     */
    internal val usesNativeGrade: Boolean get() = !curves.isIdentity || !colors.isNeutral ||
        !mixer.isNeutral || !wheels.isNeutral

    internal fun nativeRows(
        input: ShortArray,
        offset: Int,
        width: Int,
        height: Int,
        y: Int,
        rows: Int,
        output: FloatArray,
    ) {
        // Throws IllegalStateException when only basic stages are active.
        check(usesNativeGrade)
        NativeCurveGrade.apply(
            input, offset, width, height, y, rows, nativeUniforms, curveTable,
            colorUniforms, vignetteGains, nativeBrightness, output,
        )
    }

    internal fun nativeArgbRows(
        input: ShortArray,
        offset: Int,
        width: Int,
        height: Int,
        y: Int,
        rows: Int,
        output: IntArray,
        histogram: IntArray,
    ) {
        // Has no precondition: the last argument tells the native side whether only basic stages
        // are active, and the histogram array travels with the ARGB output.
        NativeCurveGrade.applyArgb(
            input, offset, width, height, y, rows, nativeUniforms, curveTable,
            colorUniforms, vignetteGains, nativeBrightness, output, histogram, !usesNativeGrade,
        )
    }

    private fun curve(x: Float, index: Int): Float {
        // Linear interpolation over entries 0 to 1024 of a row. For example, x 0.3 gives y 307.2,
        // blending entries 307 and 308 at 0.8 and 0.2. Capping the upper index keeps x 1 inside
        // the row.
        val y = x.coerceIn(0f, 1f) * 1024
        val lower = y.toInt(); val upper = minOf(lower + 1, 1024); val f = y - lower
        val table = curveTable
        val row = index * ToneCurves.TABLE_SIZE
        return table[row + lower] * (1f - f) + table[row + upper] * f
    }
    private fun applyCurves(out: FloatArray) {
        if (curves.isIdentity) return
        val luma = luma(out[0], out[1], out[2])
        // The luma curve (row 1) scales all channels by one ratio to keep hue: luma 0.4 mapped to
        // 0.5 scales by 1.25. Near-black luma keeps ratio 1 to avoid dividing by zero.
        val ratio = if (luma > 1e-4f) curve(luma, 1) / luma else 1f
        // Then the master curve (row 0), then the per-channel rows 2 to 4.
        for (channel in 0..2) out[channel] = curve(curve((out[channel] * ratio).coerceIn(0f, 1f), 0), 2 + channel)
    }

    /** From: three 16-bit sensor code values. To: three gained encoded floats. */
    fun grade(r16: Short, g16: Short, b16: Short, out: FloatArray) {
        // Masks to unsigned, so a Short of -1 reads as code 65535.
        val ri = r16.toInt() and 0xffff; val gi = g16.toInt() and 0xffff; val bi = b16.toInt() and 0xffff
        val encodedR = ri / 65535f; val encodedG = gi / 65535f; val encodedB = bi / 65535f
        // With every basic and color stage neutral, the codes pass straight through and only the
        // curves apply.
        if (identity && colors.isNeutral && mixer.isNeutral && wheels.isNeutral) {
            out[0] = encodedR; out[1] = encodedG; out[2] = encodedB; applyCurves(out); return
        }

        val brightened = brightnessChannels
        var rr: Float; var gg: Float; var bb: Float
        if (brightened != null) {
            // These lookups already contain white balance through brightness.
            rr = brightened[0][ri]; gg = brightened[1][gi]; bb = brightened[2][bi]
        } else {
            rr = encodedR * wbR
            gg = encodedG * wbG
            bb = encodedB * wbB

            if (encodedExposureGain != 1f) {
                rr *= encodedExposureGain
                gg *= encodedExposureGain
                bb *= encodedExposureGain
            }
            if (contrast != 0f) {
                val gain = contrastGain
                rr = (rr - midGrey) * gain + midGrey
                gg = (gg - midGrey) * gain + midGrey
                bb = (bb - midGrey) * gain + midGrey
            }
            if (brightness != 0f) {
                val exponent = 1f / (1f + brightness * 0.8f)
                rr = powAtLeast0(rr, exponent)
                gg = powAtLeast0(gg, exponent)
                bb = powAtLeast0(bb, exponent)
            }
        }

        // Tone position of the current luma, shared by both lifts.
        val t = if (shadows != 0f || highlights != 0f) tonePosition(luma(rr, gg, bb), midGrey) else 0f
        if (shadows != 0f) {
            // Shadows pull toward 1 by (1 - t)^2 * 0.25 * shadows: at t 0 with shadows 1, 0.2
            // becomes 0.2 + 0.25 * 0.8 = 0.4. Negative shadows push away from 1.
            val s = 1f - t; val weight = s * s * 0.25f * shadows
            rr += weight * (1f - rr); gg += weight * (1f - gg); bb += weight * (1f - bb)
        }
        if (highlights != 0f) {
            // Positive highlights pull toward 1 and negative ones scale down: at t 1 with
            // highlights -1, h is -0.25 and each channel is multiplied by 0.75.
            val h = t * t * 0.25f * highlights
            if (highlights > 0f) { rr += h * (1f - rr); gg += h * (1f - gg); bb += h * (1f - bb) }
            else { rr += h * rr; gg += h * gg; bb += h * bb }
        }

        rr = (rr - blackPoint) / pointSpan
        gg = (gg - blackPoint) / pointSpan
        bb = (bb - blackPoint) / pointSpan
        // Saturation mixes each channel with Rec.709 luma, so 0 gives grey and luma is unchanged.
        val luma = luma(rr, gg, bb)
        rr = (rr - luma) * saturation + luma
        gg = (gg - luma) * saturation + luma
        bb = (bb - luma) * saturation + luma
        var finalLuma = luma
        // The adjustments work in place on out, so values go out and come back. finalLuma is
        // recomputed so the tonal weights below follow the adjusted color.
        if (!colors.isNeutral) { out[0] = rr; out[1] = gg; out[2] = bb; colors.apply(out); rr = out[0]; gg = out[1]; bb = out[2]; finalLuma = luma(rr, gg, bb) }
        if (!mixer.isNeutral) { out[0] = rr; out[1] = gg; out[2] = bb; mixer.apply(out); rr = out[0]; gg = out[1]; bb = out[2]; finalLuma = luma(rr, gg, bb) }

        if (!wheels.isNeutral) {
            val tone = tonePosition(finalLuma, midGrey).coerceIn(0f,1f)
            // Weights from tone: 0 gives shadow 1, while 0.5 gives shadow 0.25, mid 0.5 and high
            // 0.25.
            val s = 1f - tone; val shadow = s * s; val high = tone * tone; val mid = (1f - shadow - high).coerceAtLeast(0f)
            // The balance bias is added unclamped here; clamping waits until after wheels.apply.
            out[0] = rr + cbShadow[0] * shadow + cbMid[0] * mid + cbHigh[0] * high
            out[1] = gg + cbShadow[1] * shadow + cbMid[1] * mid + cbHigh[1] * high
            out[2] = bb + cbShadow[2] * shadow + cbMid[2] * mid + cbHigh[2] * high
            wheels.apply(out, shadow, mid, high)
            for(index in 0..2) out[index] = out[index].coerceIn(0f,1f)
            applyCurves(out)
            return
        }

        // With no balance offsets, only clamping and curves remain.
        if (balanceNeutral) { out[0] = (rr + 0f).coerceIn(0f, 1f); out[1] = (gg + 0f).coerceIn(0f, 1f); out[2] = (bb + 0f).coerceIn(0f, 1f); applyCurves(out); return }
        val tone = tonePosition(finalLuma, midGrey).coerceIn(0f, 1f)
        val s = 1f - tone; val shadow = s * s; val high = tone * tone; val mid = (1f - shadow - high).coerceAtLeast(0f)
        out[0] = (rr + cbShadow[0] * shadow + cbMid[0] * mid + cbHigh[0] * high).coerceIn(0f, 1f)
        out[1] = (gg + cbShadow[1] * shadow + cbMid[1] * mid + cbHigh[1] * high).coerceIn(0f, 1f)
        out[2] = (bb + cbShadow[2] * shadow + cbMid[2] * mid + cbHigh[2] * high).coerceIn(0f, 1f)
        applyCurves(out)
    }

    fun gradeAt(r16: Short, g16: Short, b16: Short, out: FloatArray, x: Int, y: Int, width: Int, height: Int) {
        // The vignette multiplies the fully graded, curved result.
        grade(r16, g16, b16, out)
        val gains = vignetteGains ?: return
        // Pixel centres map to [-1, 1] on each axis, so the falloff follows the image aspect; for
        // example, x 0 of width 4 gives -0.75.
        val px = (x * 2f + 1f) / width - 1f; val py = (y * 2f + 1f) / height - 1f
        val radius = 0.08f + vignetteSize.coerceIn(0f, 1f) * 0.85f
        // With size 0.5 and feather 0.7, the radius is 0.505 and the span 1.27. A corner near (±1,
        // ±1) gives (2 - 0.255) / 1.27 ≈ 1.37, clamped to 1, while points inside the radius get t
        // 0 and gain 1.
        val t = ((px * px + py * py - radius * radius) / (0.08f + vignetteFeather.coerceIn(0f, 1f) * 1.7f)).coerceIn(0f, 1f)
        // Rounds to the nearest entry; t 1 gives index 1024, the last one.
        val gain = gains[(t * 1024f + 0.5f).toInt()]
        out[0] *= gain; out[1] *= gain; out[2] *= gain
    }

    /**
     * Negative inputs clamp to 0 because a fractional power of a negative number is NaN.
     */
    private fun powAtLeast0(v: Float, e: Float) = v.coerceAtLeast(0f).toDouble().pow(e.toDouble()).toFloat()
    // Maps luminance onto [0, 1] with the mid grey placed at 0.5.
    private fun tonePosition(l: Float, mid: Float): Float {
        val m = mid.coerceIn(0.001f, 0.999f)
        // Below the pivot it scales linearly onto [0, 0.5], above it onto [0.5, 1]; 0.2 with pivot
        // 0.4614 gives about 0.217. The clamp on mid keeps both divisors nonzero.
        return if (l <= m) l * 0.5f / m else 0.5f + (l - m) * 0.5f / (1f - m)
    }
    // Rec.709 luma weights.
    private fun luma(r: Float, g: Float, b: Float) = r * 0.2126f + g * 0.7152f + b * 0.0722f
}
