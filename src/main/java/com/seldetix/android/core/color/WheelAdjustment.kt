package com.seldetix.android.core.color

/**
 * A three-way color wheel uses hue/strength/luminance rather than raw RGB offsets.
 * Hue is 0..360 degrees; strength is 0..100 percent; luminance is -100..100 percent.
 */
data class WheelAdjustment(
    val hue: Float = 0f,
    val strength: Float = 0f,
    val luminance: Float = 0f,
) {
    init {
        // NaN and infinite values fail these checks with IllegalArgumentException.
        require(hue.isFinite() && hue in 0f..360f)
        require(strength.isFinite() && strength in 0f..100f)
        require(luminance.isFinite() && luminance in -100f..100f)
    }
    /**
     * Hue is not checked, so a wheel with only a hue set is neutral but not default.
     */
    val isNeutral: Boolean get() = strength == 0f && luminance == 0f
    val isDefault: Boolean get() = hue == 0f && isNeutral
}
