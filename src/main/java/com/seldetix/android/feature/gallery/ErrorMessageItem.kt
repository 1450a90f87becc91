/*
 * Holds one error message and renders it as a lazy-list item drawn in the theme's error color.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ErrorMessageItem(
    private val message: String,
) {
    /**
     * As a LazyItemScope extension, it can only be called inside a lazy item's content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
