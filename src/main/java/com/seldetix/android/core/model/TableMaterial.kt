package com.seldetix.android.core.model

import kotlin.ranges.coerceIn

/** Table colours and the light transmission and brightness laws used when rendering. */
object TableMaterial {
    const val PAPER = -921881
    const val INK = -14408927
    const val DAY = -790296
    const val NIGHT = -15263719

    /**
     * Falls linearly from 1 at depth 0 to 0.58 at depth >= fade. Example: depth 9, fade 18 gives
     * 0.79.
     */
    fun transmission(depth: Float, fade: Float): Float = 1f - 0.42f * (depth / fade).coerceIn(0f, 1f)

    fun brightness(light: Boolean): Float = if (light) 1f else 0.075f
}
