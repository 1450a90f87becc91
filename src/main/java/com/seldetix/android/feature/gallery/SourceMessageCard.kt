/*
 * Renders a message as medium body text in the MaterialTheme primary color, and is visible
 * anywhere in the module.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SourceMessageCard(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
