/*
 * Shows a full-width determinate progress bar in the caller's colours. The progress is clamped to
 * 0..1 before drawing, so 1.3 draws a full bar and -0.2 an empty one.
 */
package com.seldetix.android.feature.export

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Determinate export progress; [progress] is a fraction, 0.426 fills 42.6% of the bar. */
@Composable
fun ExportProgressBar(progress: Float, color: Color, trackColor: Color) {
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth(),
        color = color,
        trackColor = trackColor,
    )
}
