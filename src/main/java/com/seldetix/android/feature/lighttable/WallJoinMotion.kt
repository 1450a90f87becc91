package com.seldetix.android.feature.lighttable

import androidx.compose.ui.geometry.Offset

/** A [join] together with the offset it moves [from]. */
data class WallJoinMotion(
    val join: WallJoin,
    val from: Offset
)
