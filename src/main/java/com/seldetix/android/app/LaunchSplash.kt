/*
 * Draws a full-window launch placeholder: a logo image centred on a solid background colour, both
 * read from app resources, with no state and no input handling.
 */
package com.seldetix.android.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

/** Holds the system splash's look (logo on the logo background) until the engine is up. */
@Composable
fun LaunchSplash() {
    // The box fills the whole window and paints the background colour behind its only child, so no
    // part of the window shows anything other than the splash.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.theia_logo_background)),
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription makes screen readers skip the logo as decoration. The fixed
        // 160dp size does not follow the window size.
        Image(
            painter = painterResource(R.drawable.theia_logo_foreground),
            contentDescription = null,
            modifier = Modifier.size(160.dp)
        )
    }
}
