/*
 * Shows the view model's render stage as text above a full-width bar whose fill comes from its
 * percent-based render progress, read through a remembered lambda.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel

/**
 * Current render stage label and render progress bar.
 */
internal class RenderStageItem(
    private val vm: EditorViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = vm.renderStage,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Remembered per view model, so the indicator keeps the same lambda across recompositions
        // and reads progress only when it calls it.
        val renderProgressFraction: () -> Float = remember(vm) {
            {
                val rp = vm.renderProgress
                // Null shows an empty bar; otherwise percent becomes a fraction, e.g. 45 gives
                // 0.45 and 150 is clamped to 1.
                if (rp == null) 0f else (rp / 100f).coerceIn(0f, 1f)
            }
        }
        LinearProgressIndicator(
            progress = renderProgressFraction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}
