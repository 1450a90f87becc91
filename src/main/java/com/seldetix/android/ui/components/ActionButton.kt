/*
 * A full-width primary button in the theme's amber and paper colours that shows one text label and
 * passes taps to the caller. It keeps no state of its own, so enabled and onClick go straight to
 * the Material Button.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaShapes
import com.seldetix.android.ui.theme.TheiaTokens

@Composable
fun ActionButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Padding comes before fillMaxWidth, so the 4dp vertical gap sits outside the button. The 48dp
    // minimum height keeps a full touch target even when the label is short.
    Button(
        onClick = onClick,
        modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = TheiaShapes.control,
        colors = ButtonDefaults.buttonColors(containerColor = TheiaTokens.amberDeep, contentColor = TheiaTokens.paper),
    ) {
        Text(text)
    }
}
