/*
 * Defines the app's corner shapes: named ones for direct use, plus a Material Shapes set that
 * TheiaTheme passes to MaterialTheme.
 */
package com.seldetix.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object TheiaShapes {
    val badge = RoundedCornerShape(6.dp)
    val compact = RoundedCornerShape(8.dp)
    val control = RoundedCornerShape(12.dp)
    val thumbnail = RoundedCornerShape(10.dp)
    val thumbnailInset = RoundedCornerShape(7.dp)
    val panel = RoundedCornerShape(16.dp)
    val sheet = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    /**
     * The first three slots reuse compact, control and panel, so editing those also reshapes the
     * Material components that read these slots.
     */
    val material = Shapes(
        extraSmall = compact,
        small = control,
        medium = panel,
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )
}
