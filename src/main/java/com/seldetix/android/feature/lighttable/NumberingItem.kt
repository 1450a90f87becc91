/*
 * Renders the numbering-related export switches and a closing hint as one lazy-list item. Each
 * switch reads its checked state only from the passed options and, when toggled, hands the
 * controller a copy of options with just that field changed. The item never changes its own
 * options, so a switch shows a new state only once this item is composed again with updated
 * options.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.core.model.TableExportOptions
import com.seldetix.android.core.model.TableOutputMode

/**
 * The enabled flag goes to every switch here, so false locks all three at once.
 */
internal class NumberingItem(
    private val options: TableExportOptions,
    private val enabled: Boolean,
    private val controller: TableOutputController,
) : OutputItem {

    @Composable
    override fun LazyItemScope.Content() {
        OutputSwitch(
            text = stringResource(R.string.table_output_numbers),
            checked = options.numbered,
            enabled = enabled,
            onCheckedChange = remember(controller, options) { { controller.update(options.copy(numbered = it)) } },
        )
        // Shadows are only offered in table mode.
        if (options.mode == TableOutputMode.TABLE) {
            OutputSwitch(
                text = stringResource(R.string.table_output_shadows),
                checked = options.shadows,
                enabled = enabled,
                onCheckedChange = remember(controller, options) { { controller.update(options.copy(shadows = it)) } },
            )
        }
        OutputSwitch(
            text = stringResource(R.string.table_output_latest),
            checked = options.latestEdits,
            enabled = enabled,
            onCheckedChange = remember(controller, options) { { controller.update(options.copy(latestEdits = it)) } },
        )
        // The hint is plain text and is not tied to enabled, so it stays at full emphasis while
        // the switches are locked.
        Text(
            stringResource(R.string.table_output_latest_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
