/*
 * Shared gallery pieces. SpektralIcons gives three rounded Material icons local names, and
 * SpektralCard is a Material Card whose shape is fixed to the panel shape from TheiaShapes. The
 * modifier and content pass through unchanged.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldetix.android.ui.theme.TheiaShapes

internal object SpektralIcons {
    val Close = Icons.Rounded.Close
    val Pencil = Icons.Rounded.Edit
    val Delete = Icons.Rounded.DeleteOutline
}

@Composable
internal fun SpektralCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Card(modifier, shape = TheiaShapes.panel, content = content)
