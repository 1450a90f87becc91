/*
 * Draws the table output sheet as a modal bottom sheet holding one lazy column. Everything it
 * shows is read from vm.tableOutput and vm.isExporting. The option chips rebuild the options with
 * copy and hand them to output.update. Save calls output.submit with the view model, and cancel
 * calls vm.cancelTableProjectExport. One enabled flag, false while the output prepares or an
 * export runs, is passed to the option chips, the blocks and save.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.TableOutputMode
import com.seldetix.android.core.model.TablePaper
import com.seldetix.android.feature.editor.EditorViewModel

/** One block of the output sheet, drawn as a lazy-list item. */
internal interface OutputItem {
    /**
     * Because Content extends LazyItemScope, it can only be called inside an item block, which the
     * sheet supplies through with(block).
     */
    @Composable
    fun LazyItemScope.Content()
}

/**
 * Puts a title above a row of controls spaced 8 dp apart; content runs in RowScope, so callers may
 * use weight inside it.
 */
@Composable
internal fun OutputSection(title: String, content: @Composable RowScope.() -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

// The whole row is the switch, like the units row of the placement sheet.
@Composable
internal fun OutputSwitch(text: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The min height keeps the row at least 48 dp tall; the Switch gets a null listener, so a tap
    // toggles once, through the row's toggleable.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        Switch(checked, null, enabled = enabled)
    }
}

/**
 * The table output sheet: a preview, the layout options, and saving through the view model.
 * While the export runs the options are locked and the sheet offers cancel instead of save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TableOutputSheet(vm: EditorViewModel) {
    val output = vm.tableOutput
    // Returning before any state is remembered drops the sheet state while hidden, so each opening
    // creates it fresh.
    if (!output.shown) return
    val options = output.options
    // Preparing and exporting both lock the options, so a change can't be made mid-render.
    val enabled = !output.preparing && !vm.isExporting
    // Rebuilt on each recomposition with the current options; this order is the order the blocks
    // appear after the range chips.
    val blocks = listOf(
        OutputFormatItem(options, enabled, output),
        TitleAndDateItem(options, output, enabled),
        NumberingItem(options, enabled, output),
    )
    // A swipe or scrim dismiss is ignored while exporting, so the sheet stays open;
    // skipPartiallyExpanded opens it straight to full height.
    ModalBottomSheet({ if (!vm.isExporting) output.close() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The 700 dp cap keeps the list bounded inside the sheet, so longer content scrolls.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 700.dp).padding(horizontal = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.table_output), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    // Disabled during an export, matching the guarded dismiss above.
                    IconButton(output::close, enabled = !vm.isExporting) {
                        Icon(Icons.Rounded.Close, stringResource(R.string.table_output_close))
                    }
                }
                Text(stringResource(R.string.table_output_hint), style = MaterialTheme.typography.bodyMedium)
            }
            item {
                val preview = output.preview
                // The preview is read once into a local, so the null check, the recycled check and
                // the drawing all use the same bitmap; a recycled one is skipped.
                if (preview != null && !preview.isRecycled) {
                    Image(
                        preview.asImageBitmap(), stringResource(R.string.table_output_preview),
                        Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit,
                    )
                }
                // The bar shows while preparing or while a new preview is pending, even if an
                // older preview is still on screen.
                if (output.preparing || output.previewPending) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            item {
                OutputSection(stringResource(R.string.table_output_mode)) {
                    // A chip is selected when its mode equals the current one; tapping copies the
                    // options with only the mode changed, so the other choices are kept.
                    listOf(
                        TableOutputMode.POSTER to R.string.table_output_poster,
                        TableOutputMode.CONTACT to R.string.table_output_contact,
                        TableOutputMode.TABLE to R.string.table_output_table,
                    ).forEach { (mode, label) ->
                        FilterChip(options.mode == mode, { output.update(options.copy(mode = mode)) }, { Text(stringResource(label)) }, enabled = enabled)
                    }
                }
            }
            item {
                OutputSection(stringResource(R.string.table_output_paper)) {
                    listOf(
                        TablePaper.LAYOUT to R.string.table_output_layout,
                        TablePaper.A4_PORTRAIT to R.string.table_output_portrait,
                        TablePaper.A4_LANDSCAPE to R.string.table_output_landscape,
                        TablePaper.SQUARE to R.string.table_output_square,
                    ).forEach { (paper, label) ->
                        FilterChip(options.paper == paper, { output.update(options.copy(paper = paper)) }, { Text(stringResource(label)) }, enabled = enabled)
                    }
                }
            }
            item {
                OutputSection(stringResource(R.string.table_output_size)) {
                    // Only these two long edges are offered; any other longEdge value leaves both
                    // chips unselected.
                    listOf(1600, 2400).forEach { edge ->
                        FilterChip(
                            options.longEdge == edge, { output.update(options.copy(longEdge = edge)) },
                            { Text("$edge ${stringResource(R.string.table_output_pixels)}") }, enabled = enabled,
                        )
                    }
                }
            }
            item {
                OutputSection(stringResource(R.string.table_output_range)) {
                    // Both chips reflect one Boolean: All is selected when viewport is false, and
                    // the visible area when it is true.
                    FilterChip(!options.viewport, { output.update(options.copy(viewport = false)) }, { Text(stringResource(R.string.table_output_all)) }, enabled = enabled)
                    FilterChip(options.viewport, { output.update(options.copy(viewport = true)) }, { Text(stringResource(R.string.table_output_viewport)) }, enabled = enabled)
                }
            }
            // Each block becomes its own lazy item; with(block) provides the receiver that Content
            // needs.
            blocks.forEach { block -> item { with(block) { Content() } } }
            // The render stage appears only while exporting, after the option blocks.
            if (vm.isExporting) item { with(RenderStageItem(vm)) { Content() } }
            // Any non-null error is shown in the error colour.
            output.error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
            // Only fixed success text is shown; the result's own value is not displayed.
            output.result?.let { item { Text("${stringResource(R.string.table_output_success)} · ${stringResource(R.string.table_output_saved_local)}") } }
            item {
                Text(stringResource(R.string.table_output_privacy), style = MaterialTheme.typography.bodySmall)
                // During an export, cancel replaces save; save also needs a non-null request, so
                // it stays disabled until one exists.
                if (vm.isExporting) {
                    TextButton(vm::cancelTableProjectExport, Modifier.fillMaxWidth()) { Text(stringResource(R.string.table_cancel)) }
                } else {
                    TextButton(
                        { output.submit(vm) }, Modifier.fillMaxWidth(),
                        enabled = enabled && output.request != null,
                    ) { Text(stringResource(R.string.table_output_save)) }
                }
            }
        }
    }
}
