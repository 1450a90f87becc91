/*
 * Renders a full-width load-more button for a lazy list that calls the photos controller's more
 * function.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

internal class LoadMoreItem(
    private val controller: SavedPhotosController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun LazyItemScope.Content() {
        TextButton(
            onClick = remember(controller) { controller::more },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !controller.loading,
        ) {
            Text(text = "Weitere Fotos laden")
        }
    }
}
