/*
 * Computes centred crop rectangles as normalized [x, y, width, height] fractions of the source,
 * and film gate aspect ratios for overscan framing. Named aspect strings map to ratios, and
 * computeCenteredCropByAspect trims whichever dimension is too long. Unknown names, "原始" and
 * non-positive sizes all yield the full frame [0, 0, 1, 1].
 */
package com.seldetix.android.core.geometry

internal fun computeCenteredCrop(aspect: String, srcW: Int, srcH: Int): FloatArray {
    if (aspect == "原始" || srcW <= 0 || srcH <= 0) return floatArrayOf(0f, 0f, 1f, 1f)
    val target = when (aspect) {
        "3:2" -> 1.5f
        "4:3" -> 4f / 3f
        "16:9" -> 16f / 9f
        "1:1" -> 1f
        "2.39:1" -> 2.39f
        "1.85:1" -> 1.85f
        else -> return floatArrayOf(0f, 0f, 1f, 1f)
    }
    return computeCenteredCropByAspect(target, srcW, srcH)
}

internal fun cropAspectRatio(aspect: String): Float? = when (aspect) {
    "3:2" -> 1.5f
    "4:3" -> 4f / 3f
    "16:9" -> 16f / 9f
    "1:1" -> 1f
    "2.39:1" -> 2.39f
    "1.85:1" -> 1.85f
    else -> null
}

internal fun computeCenteredCropByAspect(target: Float, srcW: Int, srcH: Int): FloatArray {
    if (srcW <= 0 || srcH <= 0) return floatArrayOf(0f, 0f, 1f, 1f)
    val source = srcW.toFloat() / srcH.toFloat()
    // A source wider than the target loses width: a 6000x2000 source (3.0) at target 1.5 gives
    // width 0.5 and x 0.25.
    if (source > target) {
        val width = (target / source).coerceAtMost(1f)
        return floatArrayOf((1f - width) / 2f, 0f, width, 1f)
    }
    val height = (source / target).coerceAtMost(1f)
    return floatArrayOf(0f, (1f - height) / 2f, 1f, height)
}

internal fun overscanGateAspect(format: String, srcW: Int, srcH: Int): Float {
    val landscape = overscanGateAspect(format)
    // Sources taller than wide get the inverted ratio; square or zero-width sources keep the
    // landscape value.
    return if (srcW > 0 && srcH > srcW) 1f / landscape else landscape
}

// Landscape width-to-height ratio of the film gate for each format; unknown formats use the 135 gate.
internal fun overscanGateAspect(format: String): Float = when (format) {
    "135_xpan" -> 2.7083333f
    "120_6x17" -> 3f
    "120_6x12" -> 2f
    "120_645" -> 1.3493975f
    "120_6x9" -> 1.5f
    "120_6x8" -> 1.3571428f
    "120_6x6" -> 1f
    "120_6x7" -> 1.2410715f
    "135_half" -> 4f / 3f
    "135" -> 1.4917696f
    else -> 1.4917696f
}
