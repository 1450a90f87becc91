/*
 * Computes the current window size in dp and classifies it as landscape and whether it counts as
 * expanded. Pixels come from window metrics on API 30 and later, or from the default display
 * before that, and are divided by density. The result is cached with remember keyed on context,
 * configuration and density, so a configuration change computes it again.
 */
package com.seldetix.android.feature.editor.ui

import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

data class EditorWindowLayout(
    val landscape: Boolean,
    val expanded: Boolean
)

@Composable
fun rememberEditorWindowLayout(): EditorWindowLayout {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current.density

    return remember(context, configuration, density) {
        // The !! throws if the context returns no WindowManager.
        val windowManager = context.getSystemService(WindowManager::class.java)!!
        val widthPx: Int
        val heightPx: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            widthPx = bounds.width()
            heightPx = bounds.height()
        } else {
            val size = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(size)
            widthPx = size.x
            heightPx = size.y
        }

        // For example, 1600x1000 px at density 2 gives 800x500 dp, which is landscape and expanded
        // because the height reaches 500 and a landscape width reaches 600.
        val windowWidth = widthPx / density
        val windowHeight = heightPx / density
        val landscape = windowWidth > windowHeight
        // Expanded needs enough height plus either a wide window or a medium-wide landscape one (sizes in dp).
        EditorWindowLayout(
            landscape = landscape,
            expanded = windowHeight >= 500f &&
                (
                    windowWidth >= 840f ||
                        (windowWidth >= 600f && landscape)
                    )
        )
    }
}
