/*
 * Holds hue, strength and luminance settings for four tonal zones and turns them, once at
 * construction, into 12 RGB offsets and 4 luminance gain terms. The GPU path reads these through
 * uniforms() and the CPU path through apply(), and both skip the work when every zone is neutral.
 * with() returns a copy, so the derived arrays are rebuilt for each change. toJson and fromJson
 * round-trip the settings under a version check.
 */
package com.seldetix.android.core.color

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos

/** Per-channel offsets and luminance gains are precomputed once per instance. */
data class ColorWheels(
    val master: WheelAdjustment = WheelAdjustment(),
    val shadows: WheelAdjustment = WheelAdjustment(),
    val midtones: WheelAdjustment = WheelAdjustment(),
    val highlights: WheelAdjustment = WheelAdjustment(),
) {
    val isNeutral = WheelZone.entries.all { this[it].isNeutral }
    val isDefault = WheelZone.entries.all { this[it].isDefault }

    // Three RGB offsets per zone, phase-shifted by a third of a turn per channel.
    private val offsets = FloatArray(12).also { vectors ->
        WheelZone.entries.forEachIndexed { zoneIndex, zone ->
            val value = this[zone]
            val angle = value.hue * PI / 180.0
            repeat(3) { channel ->
                val phase = angle + when (channel) {
                    1 -> -AngleThird
                    2 -> AngleThird
                    else -> 0.0
                }
                // Offsets are stored zone-major at zoneIndex * 3 + channel, in WheelZone.entries
                // order. For example, strength 100 at hue 0 gives red 0.25 * cos 0 = 0.25, while
                // green and blue each get 0.25 * cos(±120°) = -0.125.
                vectors[zoneIndex * 3 + channel] = (value.strength / 100f * MaximumOffset) * cos(phase).toFloat()
            }
        }
    }
    private val light = FloatArray(4) { this[WheelZone.entries[it]].luminance / 100f * MaximumOffset }

    operator fun get(zone: WheelZone): WheelAdjustment = when (zone) {
        WheelZone.MASTER -> master
        WheelZone.SHADOWS -> shadows
        WheelZone.MIDTONES -> midtones
        WheelZone.HIGHLIGHTS -> highlights
    }

    fun with(zone: WheelZone, value: WheelAdjustment) = when (zone) {
        WheelZone.MASTER -> copy(master = value)
        WheelZone.SHADOWS -> copy(shadows = value)
        WheelZone.MIDTONES -> copy(midtones = value)
        WheelZone.HIGHLIGHTS -> copy(highlights = value)
    }

    /**
     * Returns 17 floats: a 0/1 active flag, then the 12 offsets, then the 4 luminance terms.
     */
    fun uniforms(): FloatArray = floatArrayOf(if (isNeutral) 0f else 1f, *offsets, *light)

    /** Applies the offsets and luminance gain to an RGB triple in place, weighted per tonal zone. */
    fun apply(rgb: FloatArray, shadowWeight: Float, midWeight: Float, highWeight: Float) {
        if (isNeutral) return
        // The first zone block always has weight 1, and blocks 1 to 3 take the shadow, mid and
        // high weights. With zero weights, a master luminance of 20 gives a gain of 1.05.
        val gain = light[0] + 1f + light[1] * shadowWeight + light[2] * midWeight + light[3] * highWeight
        for (channel in 0 until 3) {
            // The weighted offsets are added first and the gain then scales the whole sum; rgb
            // must hold at least three values.
            rgb[channel] = (rgb[channel] + offsets[channel] + offsets[channel + 3] * shadowWeight +
                    offsets[channel + 6] * midWeight + offsets[channel + 9] * highWeight) * gain
        }
    }

    fun toJson(): JSONObject = JSONObject().put("version", Version).apply {
        WheelZone.entries.forEach {
            val value = this@ColorWheels[it]
            put(it.key, JSONObject().put("hue", value.hue).put("strength", value.strength).put("luminance", value.luminance))
        }
    }

    companion object {
        val NEUTRAL = ColorWheels()

        fun fromJson(json: JSONObject): ColorWheels {
            // A version that is not the number 1, even the string "1", fails with
            // IllegalArgumentException.
            require(json.get("version") is Number && json.getDouble("version") == Version.toDouble())
            return ColorWheels(
                fromJson(json, WheelZone.MASTER),
                fromJson(json, WheelZone.SHADOWS),
                fromJson(json, WheelZone.MIDTONES),
                fromJson(json, WheelZone.HIGHLIGHTS),
            )
        }

        private fun fromJson(json: JSONObject, zone: WheelZone) = json.getJSONObject(zone.key).let {
            WheelAdjustment(
                it.number("hue", 0.0..360.0),
                it.number("strength", 0.0..100.0),
                it.number("luminance", -100.0..100.0),
            )
        }

        /**
         * Only real JSON numbers pass, so a quoted "50" is rejected, as are NaN, infinities and
         * values outside the inclusive range.
         */
        private fun JSONObject.number(name: String, range: ClosedFloatingPointRange<Double>): Float {
            val value = get(name) as? Number
            require(value != null)
            val number = value.toDouble()
            require(number.isFinite() && number in range)
            return number.toFloat()
        }

        private const val Version = 1
        private const val AngleThird = 2.0 * PI / 3.0
        private const val MaximumOffset = 0.25f
    }
}
