package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.core.model.EditPreset

/**
 * Only callable inside a Row, since it extends RowScope; fillMaxWidth on the Column takes the
 * row's full width.
 */
@Composable
private fun RowScope.EditPresetSummary(
    preset: EditPreset,
    colors: ColorScheme,
    groupNames: List<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = preset.name,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onSurface
        )
        // groupNames is read by enum ordinal, so it needs one entry per constant in declaration
        // order; a shorter list throws IndexOutOfBoundsException.
        Text(
            text = preset.template.groups.joinToString(" · ") { groupNames[it.ordinal] },
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
