/*
 * Shows the canvas zoom as a whole percentage in the label style and the given ink color.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * The zoom is scaled by 100 and rounded, so a zoom of 1.254 reads "125%" and 0.5 reads "50%".
 */
@Composable
private fun RowScope.FilmCanvasZoomLabel(state: FilmCanvasState, ink: Color) = Text(
    "${(state.zoom * 100).roundToInt()}%", color = ink, style = MaterialTheme.typography.labelLarge
)
