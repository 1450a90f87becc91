package com.seldetix.android.core.color

/** One input channel of a [MixerRow]. */
enum class MixerChannel(val key: String) {
    /**
     * Order matches the red, green and blue fields of MixerRow.
     */
    RED("red"),
    GREEN("green"),
    BLUE("blue"),
}
