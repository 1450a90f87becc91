/*
 * Pairs a bitmap with image and clip bounds, plus a rotation that defaults to zero.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect

data class LensTarget(
    val bitmap: Bitmap,
    val imageBounds: Rect,
    val clipBounds: Rect,
    val rotation: Float = 0f
)
