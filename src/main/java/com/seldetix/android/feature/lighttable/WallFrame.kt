/*
 * Pairs a photo key with its wall bounds and rotation.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.ui.geometry.Rect

data class WallFrame(
    val key: String,
    val bounds: Rect,
    val rotation: Float = 0f
)
