/*
 * Holds the light-table screens' fixed colour palette as shared, read-only Compose Color values in
 * a single object.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.ui.graphics.Color

object StandColors {
    val paper = Color(0xFFF1EEE7)
    val ink = Color(0xFF242321)
    val muted = Color(0xFF68645D)
    val line = Color(0xFFD8D2C7)
    val brown = Color(0xFF86542D)
    val night = Color(0xFF171716)
    val film = Color(0xFF252421)
    val amber = Color(0xFFE5B96F)
    val white = Color(0xFFF8F6F1)
    val soft = Color(0xFFB8B2A8)
}
