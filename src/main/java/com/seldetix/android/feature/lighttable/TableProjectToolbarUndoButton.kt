/*
 * Draws the toolbar undo icon in the full ink colour only when the button is enabled, the
 * controller has nothing pending and the canvas can undo; otherwise it uses the same colour at 38%
 * alpha.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
private fun TableProjectToolbarUndoButton(
    enabled: Boolean,
    controller: LightTableProjectsController,
    state: FilmCanvasState,
    ink: Color,
) {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.Undo,
        contentDescription = stringResource(R.string.table_undo),
        tint = if (enabled && !controller.pending && state.canUndo) ink else ink.copy(alpha = 0.38f),
    )
}
