/*
 * Renders the export title field and the date switch as one lazy-list item. The text field is
 * controlled: each edit sends the controller a copy of options with the new title, while the field
 * always displays options.title, so typed text appears only after updated options reach this item.
 * The switch's checked state is derived purely from whether options.date is non-empty.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.core.model.TableExportOptions
import com.seldetix.android.ui.theme.TheiaShapes
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Unlike the sibling items, controller comes before enabled here, so positional callers must keep
 * this order.
 */
internal class TitleAndDateItem(
    private val options: TableExportOptions,
    private val controller: TableOutputController,
    private val enabled: Boolean,
) : OutputItem {

    @Composable
    override fun LazyItemScope.Content() {
        OutlinedTextField(
            value = options.title,
            onValueChange = remember(controller, options) { { controller.update(options.copy(title = it)) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(stringResource(R.string.table_output_title)) },
            supportingText = { Text(stringResource(R.string.table_output_title_hint)) },
            singleLine = true,
            shape = TheiaShapes.control,
        )
        // The date switch stores today's date, or an empty string when off.
        OutputSwitch(
            text = stringResource(R.string.table_output_date),
            checked = options.date.isNotEmpty(),
            enabled = enabled,
            onCheckedChange = remember(controller, options) { { checked ->
                val day = if (checked) {
                    // LocalDate.now() reads the system clock in the default time zone at the
                    // moment of toggling, giving a four-digit year, two-digit month and two-digit
                    // day joined by dots.
                    LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
                } else {
                    ""
                }
                // Turning the switch off then on again replaces any earlier stored date with the
                // current day rather than restoring the old one.
                controller.update(options.copy(date = day))
            } },
        )
    }
}
