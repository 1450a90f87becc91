/*
 * Renders one item of a lazy row of session photos, reading the editor view model for the current
 * index, cached bitmaps and busy or export flags. The shown image prefers a developed preview over
 * a plain thumbnail, and asks the view model to load a thumbnail when neither is cached. Clicks
 * and accessibility semantics are handed to EditorOpenClick and ThumbnailSemantics, both built
 * from the item index.
 */
package com.seldetix.android.feature.home

import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.rememberSourcePhotoInfo
import com.seldetix.android.ui.theme.TheiaShapes

// Item content of the session thumbnail row: a 112dp x 84dp preview of each
// photo with its position and format badges. Tapping a thumbnail opens it
// in the editor.
class SessionThumbnailContent(
    private val items: List<Uri>,
    private val vm: EditorViewModel,
    private val onOpenEditor: (() -> Unit),
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val uri = items[i]
        val current = i == vm.currentIndex
        // The developed preview is checked first, so once one exists it is shown instead of the
        // plain thumbnail.
        val thumb = vm.developedPreviews[uri] ?: vm.thumbnails[uri]
        // Load the thumbnail only when neither a developed preview nor a
        // thumbnail is available yet.
        if (thumb == null) {
            // Keyed on the Uri, so the load starts once per Uri while no bitmap is cached, and is
            // cancelled if this slot's Uri changes or the branch leaves composition.
            LaunchedEffect(uri) {
                vm.loadThumbnail(uri)
            }
        }
        val info = rememberSourcePhotoInfo(uri)
        val selectedAccent = MaterialTheme.colorScheme.primary
        val badgeFill = Color.Black.copy(alpha = 0.75f)
        // Tapping is disabled while the view model is busy or while a single or batch export runs.
        val canMutate = !vm.busy && !vm.isExporting && !vm.isBatchExporting
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(84.dp)
                .clip(shape = TheiaShapes.thumbnail)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(
                    if (current) {
                        // Only the current item gets the accent border.
                        Modifier.border(1.dp, selectedAccent, TheiaShapes.thumbnail)
                    } else {
                        Modifier
                    },
                )
                .clickable(onClick = EditorOpenClick(i, vm, onOpenEditor), enabled = canMutate, role = Role.Button)
                .semantics(mergeDescendants = true, properties = ThumbnailSemantics(i, current, info)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (thumb != null) {
                // For the current item the image is inset by 2dp, so the cropped bitmap does not
                // paint over the 1dp border.
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().padding(if (current) 2.dp else 0.dp),
                )
            }
            // The ordinal is one-based and zero-padded to two digits: index 0 gives "01" and index
            // 11 gives "12", while index 99 gives "100" because padStart never truncates.
            val ordinal = (i + 1).toString().padStart(2, '0')
            // The current item's bottom badge shows the editing label instead of the format, so
            // the format moves to a second badge.
            Text(
                text = if (current) "$ordinal · 编辑中" else "$ordinal · ${info.format}",
                color = if (current) selectedAccent else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp)
                    .background(badgeFill, TheiaShapes.badge)
                    .padding(horizontal = 5.dp, vertical = 3.dp),
            )
            // The format badge in the top-end corner appears only on the current item.
            if (current) {
                Text(
                    text = info.format,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(badgeFill, TheiaShapes.badge)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
            }
        }
    }
}
