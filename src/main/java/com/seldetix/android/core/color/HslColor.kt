package com.seldetix.android.core.color

/**
 * One of the eight named color bands, listed in wheel order starting at red.
 *
 * Each band's [centre] is its hue on the color wheel, in degrees.
 */
enum class HslColor(val key: String, val centre: Float) {
    /**
     * Centres are not evenly spaced: 30° steps near red, 60° steps from yellow to blue.
     */
    RED("red", 0f),
    ORANGE("orange", 30f),
    YELLOW("yellow", 60f),
    GREEN("green", 120f),
    AQUA("aqua", 180f),
    BLUE("blue", 240f),
    PURPLE("purple", 270f),
    MAGENTA("magenta", 300f),
}
