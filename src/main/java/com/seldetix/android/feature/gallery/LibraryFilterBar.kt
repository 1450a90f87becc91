/*
 * Shows the controller's match count with a button that opens a filter dialog. The dialog keeps
 * its choices in local drafts, and they reach the controller only through applyFilter when the
 * apply button is pressed; dismissing the dialog drops them. The rating draft folds the filter's
 * minimum rating and unrated-only flag into one int. LabelChoices and labelName build one chip for
 * each PhotoLabel value.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * The filter summary with a button that opens the filter dialog (album, rating, unrated, label).
 * In the rating chips -1 is any rating and 0 is unrated only.
 */
@Composable
internal fun LibraryFilterBar(controller: SavedPhotosController, enabled: Boolean) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The heading is either the active-filters text or the plain result-count text, followed
        // by a space and controller.matchingCount.
        Text(
            stringResource(
                if (controller.filter.active) R.string.library_filters_active else R.string.library_result_count,
            ) + " " + controller.matchingCount,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = { open = true }, enabled = enabled) { Text(stringResource(R.string.library_filters)) }
    }
    // While the dialog is closed, the remember calls below do not run, so the drafts leave
    // composition. Each opening starts them again from the current controller.filter instead of
    // from an earlier unapplied choice.
    if (!open) return
    val filter = controller.filter
    var albumId by remember { mutableStateOf(filter.albumId) }
    // unratedOnly takes priority and maps to 0. A minimum rating of 0 maps to -1 (any). Any other
    // minimum is kept, so minimumRating 3 gives 3.
    val rating = remember {
        mutableIntStateOf(if (filter.unratedOnly) 0 else if (filter.minimumRating == 0) -1 else filter.minimumRating)
    }
    // The label draft and the rating draft are kept as state objects so they can be passed to the
    // sections below.
    val label = remember { mutableStateOf(filter.label) }
    // Dismissing only closes the dialog and does not call applyFilter, so draft changes are
    // discarded.
    Dialog(onDismissRequest = { open = false }) {
        Surface(shape = TheiaShapes.panel) {
            LazyColumn(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Text(stringResource(R.string.library_filter_title), style = MaterialTheme.typography.titleLarge) }
                item { Text(stringResource(R.string.library_albums), style = MaterialTheme.typography.titleMedium) }
                item {
                    FilterChip(
                        selected = albumId == null,
                        onClick = { albumId = null },
                        label = { Text(stringResource(R.string.library_all_photos)) },
                    )
                }
                // Album ids are used as item keys and must be unique, because LazyColumn rejects
                // duplicate keys.
                items(controller.organization.albums, key = { it.id }) { album ->
                    FilterChip(selected = albumId == album.id, onClick = { albumId = album.id }, label = { Text(album.name) })
                }
                // RatingSection and ColorSection receive the draft state objects rather than their
                // values, so whatever they write is what the apply button reads.
                item { with(RatingSection(rating)) { invoke() } }
                item { with(ColorSection(label)) { invoke() } }
                item {
                    // The rating is unfolded again: -1 gives minimum 0 with unratedOnly false, 0
                    // gives minimum 0 with unratedOnly true, and 4 gives minimum 4 with
                    // unratedOnly false. The dialog closes before the filter is applied.
                    Button(
                        onClick = {
                            open = false
                            controller.applyFilter(
                                PhotoLibraryFilter(
                                    albumId = albumId,
                                    minimumRating = rating.intValue.coerceAtLeast(0),
                                    label = label.value,
                                    unratedOnly = rating.intValue == 0,
                                ),
                            )
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = TheiaShapes.control,
                    ) { Text(stringResource(R.string.library_filter_apply)) }
                }
            }
        }
    }
}

/**
 * Chips for the colour labels; with includeNone a first chip stands for no choice (null).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LabelChoices(selected: PhotoLabel?, includeNone: Boolean, onSelected: (PhotoLabel?) -> Unit) {
    // FlowRow wraps the chips onto more lines when they do not fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The null chip means no label choice at all. This differs from the PhotoLabel.NONE chip
        // that follows.
        if (includeNone) {
            FilterChip(
                selected = selected == null,
                onClick = { onSelected(null) },
                label = { Text(stringResource(R.string.library_all_labels)) },
            )
        }
        // There is one chip for every PhotoLabel entry, in declaration order, and each is selected
        // when it equals the current choice.
        PhotoLabel.entries.forEach { value ->
            FilterChip(selected = selected == value, onClick = { onSelected(value) }, label = { Text(labelName(value)) })
        }
    }
}

/**
 * The when is exhaustive over PhotoLabel, so adding an entry fails to compile until it is mapped
 * to a string.
 */
@Composable
private fun labelName(label: PhotoLabel): String = stringResource(
    when (label) {
        PhotoLabel.NONE -> R.string.library_label_none
        PhotoLabel.RED -> R.string.library_label_red
        PhotoLabel.YELLOW -> R.string.library_label_yellow
        PhotoLabel.GREEN -> R.string.library_label_green
        PhotoLabel.BLUE -> R.string.library_label_blue
        PhotoLabel.PURPLE -> R.string.library_label_purple
    },
)
