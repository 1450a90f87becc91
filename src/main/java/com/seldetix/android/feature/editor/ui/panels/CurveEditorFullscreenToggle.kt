/*
 * Draws an icon whose image and accessibility label follow the shared photoOnly flag:
 * exit-fullscreen with the restore-tools label when true, fullscreen with the expand-photo label
 * otherwise.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

@Composable
private fun FullscreenToggle(photoOnly: MutableState<Boolean>) {
    // The state is only read here, so a write to it elsewhere recomposes this icon.
    Icon(
        imageVector = if (photoOnly.value) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
        contentDescription = stringResource(
            id = if (photoOnly.value) R.string.curve_restore_tools else R.string.curve_expand_photo,
        ),
    )
}
