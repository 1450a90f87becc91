/*
 * Renders the row at one index of a lazy photo list as a text button that runs AddPhotoAction for
 * that photo.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class TableProjectItemContent(
    private val items: List<ViewingPhoto>,
    private val controller: LightTableProjectsController,
    private val ui: TableProjectUiState,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index at or past items.size throws IndexOutOfBoundsException from the list lookup.
        val photo = items[index]
        // Buttons stay disabled while the controller has an operation pending.
        TextButton(
            onClick = AddPhotoAction(
                controller = controller,
                photo = photo,
                ui = ui,
            ),
            enabled = enabled && !controller.pending,
        ) {
            AddPhotoButtonContent(photo)
        }
    }
}
