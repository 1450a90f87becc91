/*
 * Draws one cell of the editor's lazy photo strip: a fixed-size selectable tile for items[i]
 * showing the view model's developed preview, else its cached thumbnail, else a placeholder icon,
 * plus a 1-based number badge. The view model is both source and sink: currentIndex decides which
 * tile is highlighted, a missing image makes an effect call loadThumbnail, and tapping an inactive
 * tile calls selectPhoto with the same index.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Holds strip-wide inputs so invoke needs only the index, which must be valid for items.
 */
private class EditorPhotoStripItem(
    private val vm: EditorViewModel,
    private val items: List<Uri>,
    private val enabled: Boolean,
    private val shortWindow: Boolean,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val uri = items[i]
        val active = i == vm.currentIndex
        val preview = vm.developedPreviews[uri]
        // A developed preview wins over the thumbnail; thumb is null only when neither map has
        // this uri.
        val thumb = preview ?: vm.thumbnails[uri]
        // Keyed on the uri and on whether an image exists, so it reruns when the cell shows
        // another uri or the image disappears, and does nothing once one is present.
        LaunchedEffect(uri, thumb == null) {
            if (thumb == null) vm.loadThumbnail(uri)
        }
        Box(
            modifier = Modifier
                .size(width = if (shortWindow) 56.dp else 64.dp, height = if (shortWindow) 48.dp else 60.dp)
                .clip(TheiaShapes.compact)
                .background(if (active) colors.surfaceContainerHigh else colors.surface)
                .then(
                    if (active) {
                        Modifier.border(2.dp, colors.primary, TheiaShapes.compact)
                    } else {
                        Modifier
                    },
                )
                .selectable(active, role = Role.RadioButton, enabled = enabled) {
                    if (!active) vm.selectPhoto(i)
                }
                .semantics(mergeDescendants = true) {
                    contentDescription = "编辑照片 ${i + 1}"
                    selected = active
                    stateDescription = if (active) "正在编辑" else "点击切换编辑"
                },
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                androidx.compose.foundation.Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (active) 3.dp else 1.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(Icons.Rounded.Image, null, Modifier.size(20.dp), tint = colors.onSurfaceVariant)
            }
            // The badge shows the 1-based position, e.g. index 2 shows 3.
            Text(
                text = "${i + 1}",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(3.dp)
                    .background(colors.surface.copy(alpha = 0.9f), TheiaShapes.badge)
                    .padding(horizontal = 4.dp, vertical = 0.dp),
                color = if (active) colors.primary else colors.onSurface,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
