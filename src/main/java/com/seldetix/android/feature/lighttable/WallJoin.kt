package com.seldetix.android.feature.lighttable

import androidx.compose.ui.geometry.Offset

/**
 * A join between the photo [key] and its [neighbor]: a [position] and the
 * seam segment from [seamStart] to [seamEnd].
 */
data class WallJoin(
    val key: String,
    val neighbor: String,
    val position: Offset,
    val seamStart: Offset,
    val seamEnd: Offset
)
