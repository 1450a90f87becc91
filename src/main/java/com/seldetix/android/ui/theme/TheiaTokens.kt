/*
 * Holds the raw palette colors; Theme.kt maps them onto Material color roles, so changing one
 * token changes every role that uses it.
 */
package com.seldetix.android.ui.theme

import androidx.compose.ui.graphics.Color

object TheiaTokens {
    val background = Color(0xFF151515)
    val surface = Color(0xFF1C1C1C)
    val surfaceLow = Color(0xFF191919)
    val surfaceMid = Color(0xFF252525)
    val surfaceHigh = Color(0xFF2E2E2E)
    val paper = Color(0xFFF2EEE6)
    val paperMuted = Color(0xFFB8B2A8)
    val amber = Color(0xFFE5AA55)
    val amberDeep = Color(0xFF4A351D)
    val line = Color(0xFF424242)
}
