/*
 * Holds the composable slot content for the smart-develop controls: a close icon and the body of
 * an apply button. Because these are vals in an object, every caller gets the same lambda instance
 * rather than building a new one each time.
 */
package com.seldetix.android.feature.smartdevelop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SmartDevelopSlots {
    /**
     * Icon-only content, so its content description is the only label screen readers get.
     */
    internal val closeIconContent: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭智能显影")
    }

    /**
     * The RowScope receiver matches a material3 Button content slot; the icon's description is
     * null because the text beside it already labels the button.
     */
    internal val applyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("应用到当前照片")
    }
}
