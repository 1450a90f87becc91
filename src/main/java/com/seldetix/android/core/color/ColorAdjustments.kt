/*
 * Adjusts an RGB pixel in two stages: a vibrance gain that spreads low-saturation colours from
 * their luma more than saturated ones, then eight hue bands whose offsets are blended by the
 * pixel's hue position between band centres. The packed uniforms array serves a shader and,
 * through the lazy values cache, the CPU apply path, so both read identical scaled numbers.
 * Instances are immutable and come only from NEUTRAL, the with methods and fromJson.
 */
package com.seldetix.android.core.color

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONObject

/** Luminance-preserving vibrance and per-band HSL adjustments. */
class ColorAdjustments private constructor(
    val vibrance: Float,
    private val bands: List<HslBand>
) {
    /**
     * Every construction path runs this check, so fromJson rejects out-of-range or NaN vibrance.
     */
    init { require(vibrance.isFinite() && vibrance in -100f..100f) }

    val isNeutral = vibrance == 0f && bands.all(HslBand::isNeutral)
    val isHslNeutral = bands.all(HslBand::isNeutral)
    private val values by lazy { uniforms() }
    operator fun get(color: HslColor) = bands[color.ordinal]

    fun withVibrance(value: Float) = ColorAdjustments(value, bands)

    fun with(color: HslColor, band: HslBand) = ColorAdjustments(
        vibrance,
        bands.mapIndexed { index, existing -> if (index == color.ordinal) band else existing }
    )

    /**
     * Layout: [0] vibrance/100, [1] HSL enabled flag, [2..9] hue times a fixed factor (later the
     * rotation angle), [10..17] saturation/100, [18..25] luminance/100.
     */
    fun uniforms(): FloatArray = FloatArray(1 + 1 + 24).also { values ->
        values[0] = vibrance / 100f
        values[1] = if (isHslNeutral) 0f else 1f
        bands.forEachIndexed { index, band ->
            values[2 + index] = band.hue * 0.0052359877f
            values[10 + index] = band.saturation / 100f
            values[18 + index] = band.luminance / 100f
        }
    }

    /** Applies vibrance and the HSL band adjustments to [rgb] in place. */
    fun apply(rgb: FloatArray) {
        if (isNeutral) return
        var r = rgb[0]
        var g = rgb[1]
        var b = rgb[2]
        if (vibrance != 0f) {
            val peak = max(r, max(g, b))
            val floor = min(r, min(g, b))
            val saturation = if (peak > 0.0001f) ((peak - floor) / peak).coerceIn(0f, 1f) else 0f
            val luma = luma(r, g, b)
            // Vibrance 50 gives a grey pixel a gain of 1.5 while a fully saturated one keeps 1.
            // Vibrance -100 on grey gives gain 0, collapsing the pixel to luma.
            val gain = (1f + values[0] * (1f - saturation)).coerceAtLeast(0f)
            r = luma + (r - luma) * gain
            g = luma + (g - luma) * gain
            b = luma + (b - luma) * gain
        }
        if (!isHslNeutral) {
            val luma = luma(r, g, b)
            val x = r - luma - ((g - luma) + (b - luma)) * 0.5f
            val y = ((g - luma) - (b - luma)) * 0.8660254f
            val chroma = kotlin.math.sqrt(x * x + y * y)
            // Near-grey pixels have no usable hue, so the HSL stage leaves them unchanged.
            if (chroma >= 1e-6f) {
                var hue = atan2(y, x) * (180f / PI.toFloat())
                if (hue < 0f) hue += 360f
                var band = 0
                // Picks the last band whose centre is at or below the hue, relying on entries
                // ordered by centre. A hue below entries[0].centre stays in band 0 with f clamped
                // to 0.
                while (band < 7 && hue >= HslColor.entries[band + 1].centre) band++
                val next = (band + 1) % 8
                // Band 7 blends towards band 0, and its span ends at 360.
                val end = if (band == 7) 360f else HslColor.entries[next].centre
                val f = ((hue - HslColor.entries[band].centre) / (end - HslColor.entries[band].centre)).coerceIn(0f, 1f)
                // With smoothstep, f 0.5 mixes both bands evenly, and f 0.25 gives the next band
                // weight 0.15625.
                val smooth = f * f * (3f - 2f * f)
                fun mix(offset: Int) = values[offset + band] * (1f - smooth) + values[offset + next] * smooth
                val theta = mix(2)
                // Saturation -100 scales the rotated chroma to 0, and the clamp stops lower sums
                // from inverting it.
                val saturationShift = (1f + mix(10)).coerceAtLeast(0f)
                val c = cos(theta)
                val s = sin(theta)
                val rx = (x * c - y * s) * saturationShift
                val ry = (x * s + y * c) * saturationShift / 0.8660254f
                val blue = -0.4252f * rx - 0.643f * ry
                // Luminance offsets fade in with chroma, from none at chroma 0 to full effect from
                // 0.2 up. Luminance 100 at full effect gives a gain of 1.5.
                val influence = (chroma / 0.2f).coerceIn(0f, 1f)
                val fade = influence * influence * (3f - 2f * influence)
                val luminanceGain = 1f + 0.5f * mix(18) * fade
                g = (luma + 0.5f * (ry + blue)) * luminanceGain
                b = (luma + 0.5f * (blue - ry)) * luminanceGain
                r = (luma + rx + 0.5f * blue) * luminanceGain
            }
        }
        rgb[0] = r; rgb[1] = g; rgb[2] = b
    }

    fun toJson(): JSONObject = JSONObject()
        .put("version", 1)
        .put("vibrance", vibrance)
        .also { json ->
            HslColor.entries.forEach { color ->
                val band = get(color)
                json.put(color.key, JSONObject()
                    .put("hue", band.hue)
                    .put("saturation", band.saturation)
                    .put("luminance", band.luminance))
            }
        }

    /**
     * Only vibrance and bands are compared, since the flags and cached values derive from them.
     */
    override fun equals(other: Any?): Boolean =
        other is ColorAdjustments && vibrance == other.vibrance && bands == other.bands

    override fun hashCode(): Int = vibrance.hashCode() * 31 + bands.hashCode()

    companion object {
        val NEUTRAL = ColorAdjustments(0f, List(8) { HslBand() })

        fun fromJson(json: JSONObject): ColorAdjustments {
            require(json.getInt("version") == 1) { "Unsupported color adjustment version" }
            val vibrance = json.getDouble("vibrance").toFloat()
            val bands = HslColor.entries.map { color ->
                json.getJSONObject(color.key).run {
                    HslBand(getDouble("hue").toFloat(), getDouble("saturation").toFloat(), getDouble("luminance").toFloat())
                }
            }
            return ColorAdjustments(vibrance, bands)
        }

        private fun luma(r: Float, g: Float, b: Float) = 0.2126f * r + 0.7152f * g + 0.0722f * b
    }
}
