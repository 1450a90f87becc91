/*
 * Renders the output-format choice as one lazy-list item: PNG and JPEG chips in a section, then a
 * transparency switch with its hint. Format and transparency restrict each other, so the JPEG chip
 * is off while transparency is on, and the switch is usable only under PNG. Through these controls
 * alone, a user therefore cannot reach JPEG with transparency set. Each control hands the
 * controller a copy of options with a single field changed.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.core.model.TableExportOptions
import com.seldetix.android.core.model.TableOutputFormat

internal class OutputFormatItem(
    private val options: TableExportOptions,
    private val enabled: Boolean,
    private val controller: TableOutputController,
) : OutputItem {

    @Composable
    override fun LazyItemScope.Content() {
        OutputSection(stringResource(R.string.table_output_format)) {
            // Selection comes only from options.format, and clicking the already selected chip
            // still calls update with the same format.
            FilterChip(
                selected = options.format == TableOutputFormat.PNG,
                onClick = remember(controller, options) { { controller.update(options.copy(format = TableOutputFormat.PNG)) } },
                label = { Text("PNG") },
                enabled = enabled,
            )
            // JPEG has no alpha, so it is unavailable while the image is
            // marked transparent.
            FilterChip(
                selected = options.format == TableOutputFormat.JPEG,
                onClick = remember(controller, options) { { controller.update(options.copy(format = TableOutputFormat.JPEG)) } },
                label = { Text("JPEG") },
                enabled = enabled && !options.transparent,
            )
        }
        // Usable only while PNG is selected; for example, with format JPEG the switch is greyed
        // out even when enabled is true.
        OutputSwitch(
            text = stringResource(R.string.table_output_alpha),
            checked = options.transparent,
            enabled = enabled && options.format == TableOutputFormat.PNG,
            onCheckedChange = remember(controller, options) { { controller.update(options.copy(transparent = it)) } },
        )
        // Remember is keyed on options in every handler here, so each one copies the current
        // options rather than a stale one that would revert other fields.
        Text(
            stringResource(R.string.table_output_alpha_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
