package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.ui.PhotoCanvas
import com.seldetix.android.ui.theme.TheiaShapes

// Shows the edited photo inside a panel-shaped clip, without reacting to taps.
@Composable
internal fun CurvePhotoPreview(model: EditorViewModel, modifier: Modifier) {
    // Clip is chained onto the caller's modifier, so the full-size canvas below is cut to the
    // panel shape.
    Box(modifier.clip(TheiaShapes.panel)) {
        // Arguments are positional; both flags are Booleans, so reordering PhotoCanvas parameters
        // would silently swap them.
        PhotoCanvas(
            model,
            false,
            {},
            Modifier.fillMaxSize(),
            false,
            MaterialTheme.colorScheme.background,
        )
    }
}
