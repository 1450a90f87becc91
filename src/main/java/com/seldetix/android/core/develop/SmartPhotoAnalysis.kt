/*
 * Holds per-photo tone and colour statistics and derives flags plus a short text summary from
 * them. The summary joins one brightness label, at most one contrast label and at most one colour
 * label with a middle dot.
 */
package com.seldetix.android.core.develop

data class SmartPhotoAnalysis(
    val median: Float,
    val low: Float,
    val high: Float,
    val clippedHighlights: Float,
    val darkFraction: Float,
    val saturation: Float,
    val greenFraction: Float,
    val blueFraction: Float,
    val warmFraction: Float,
    val neutralBalance: Float,
    val detail: Float,
) {
    val span: Float get() = high - low
    /**
     * Both conditions must hold, so a median of 0.2 with darkFraction 0.25 is not low light.
     */
    val lowLight: Boolean get() = median < 0.24f && darkFraction > 0.30f
    val highContrast: Boolean get() = span > 0.75f || clippedHighlights > 0.04f
    val muted: Boolean get() = saturation < 0.17f

    fun summary(): String = buildList {
        add(
            when {
                lowLight -> "暗部较多"
                median > 0.68f -> "画面明亮"
                else -> "明暗均衡"
            }
        )
        when {
            highContrast -> add("反差较强")
            span < 0.35f -> add("反差较低")
        }
        when {
            warmFraction > 0.32f -> add("暖色较多")
            greenFraction > 0.25f -> add("绿色较多")
            blueFraction > 0.25f -> add("蓝色较多")
            muted -> add("色彩柔和")
        }
    }.joinToString(" · ")
}
