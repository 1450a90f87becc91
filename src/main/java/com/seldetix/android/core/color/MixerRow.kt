package com.seldetix.android.core.color

/**
 * One output channel of the channel mixer: how much of each input flows into it.
 *
 * Values run from −100 to 100, where 0 takes none of that input.
 */
data class MixerRow(
    val red: Float = 0f,
    val green: Float = 0f,
    val blue: Float = 0f,
) {
    /**
     * Runs on every construction, including the copy() calls in with(), so a value outside −100 to
     * 100 throws.
     */
    init {
        require(listOf(red, green, blue).all { it in -100f..100f })
    }

    operator fun get(input: MixerChannel): Float =
        when (input) {
            MixerChannel.RED -> red
            MixerChannel.GREEN -> green
            MixerChannel.BLUE -> blue
        }

    /**
     * Returns a new row and leaves this one unchanged.
     */
    fun with(input: MixerChannel, value: Float): MixerRow =
        when (input) {
            MixerChannel.RED -> copy(red = value)
            MixerChannel.GREEN -> copy(green = value)
            MixerChannel.BLUE -> copy(blue = value)
        }

    val isNeutral: Boolean
        get() = red == 0f && green == 0f && blue == 0f
}
