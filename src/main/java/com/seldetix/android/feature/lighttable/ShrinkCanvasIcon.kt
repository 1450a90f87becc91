/*
 * Draws the rounded minus icon in the given ink color, with a fixed content description for
 * accessibility.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun ShrinkCanvasIcon(ink: Color) = Icon(Icons.Rounded.Remove, "\u7f29\u5c0f\u753b\u5e03", tint = ink)
