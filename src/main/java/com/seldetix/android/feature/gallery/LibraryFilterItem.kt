/*
 * Places the library filter bar as a lazy list item, enabling it only when canAct is true and no
 * photo selection is active.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LibraryFilterItem(
    private val controller: SavedPhotosController,
    private val canAct: Boolean,
    private val selection: PhotoSelectionController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun LazyItemScope.Content() {
        LibraryFilterBar(
            controller = controller,
            enabled = canAct && !selection.active,
        )
    }
}
