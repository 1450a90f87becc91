package com.seldetix.android.core.color

/**
 * Hue, saturation and luminance adjustments for one hue band.
 *
 * Each value runs from −100 to 100, where 0 leaves the band untouched.
 */
data class HslBand(
    val hue: Float = 0f,
    val saturation: Float = 0f,
    val luminance: Float = 0f,
) {
    /**
     * Runs on every construction, including copy(), so an out-of-range value throws
     * IllegalArgumentException.
     */
    init {
        require(listOf(hue, saturation, luminance).all { it in -100f..100f })
    }

    val isNeutral: Boolean
        get() = hue == 0f && saturation == 0f && luminance == 0f
}
