package com.seldetix.android.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Both colors are fully opaque: the leading FF is the alpha byte.
 */
object DarkroomChrome {
    val navigation = Color(0xFF222222)
    val selected = Color(0xFF3B301E)
}
