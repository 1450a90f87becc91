/*
 * Pairs each of five editor sections with a display label and a rounded Material icon, so a tab
 * strip can be built by iterating the entries in declaration order.
 */
package com.seldetix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CropFree
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.ui.graphics.vector.ImageVector

enum class EditorTab(val label: String, val icon: ImageVector) {
    Shoot("拍摄", Icons.Rounded.CameraAlt),
    Print("放印", Icons.Rounded.CropFree),
    Grade("调色", Icons.Rounded.Tune),
    Export("导出", Icons.Rounded.Upload),
    /**
     * Gallery is declared last, so it has the highest ordinal.
     */
    Gallery("观景台", Icons.Rounded.PhotoLibrary),
}
