/*
 * Renders one slot of a photo thumbnail strip for the editor, called once per list index through
 * invoke. It shows the model's developed preview for the slot's Uri when present, else its plain
 * thumbnail, and launches PhotoStageLoadThumbnail when neither exists. The slot is a radio-style
 * selectable column whose click is handled by PhotoStageSelectAction and whose merged
 * accessibility semantics come from PhotoStageThumbnailSemantics. Whether the index equals the
 * model's current index drives the border, image inset, check badge, label text and label color.
 */
package com.seldetix.android.feature.editor.ui

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * 缩略图列表中的单个照片 item：缩略图、选中标记与序号标签。
 */
private class PhotoStageItem(
    private val items: List<Uri>,
    private val model: EditorViewModel,
    private val enabled: Boolean,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val uri = items[index]
        val selected = index == model.currentIndex
        // A developed preview takes priority over the plain thumbnail, so a slot switches to the
        // developed image as soon as the model holds one.
        val thumb: Bitmap? = model.developedPreviews[uri] ?: model.thumbnails[uri]

        if (thumb == null) {
            // Keyed by uri, the effect starts once per Uri while no bitmap exists. When a bitmap
            // appears, this branch leaves composition and Compose cancels the effect if it is
            // still running.
            LaunchedEffect(uri) { PhotoStageLoadThumbnail(model, uri)() }
        }

        // The fixed 88dp width sizes both the image box and the label under it.
        val slotModifier = Modifier
            .width(88.dp)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = PhotoStageSelectAction(model, index, selected),
            )
            .semantics(mergeDescendants = true) {
                // The semantics object is built per index and applied to this receiver.
                // mergeDescendants folds the child image and text into a single node.
                PhotoStageThumbnailSemantics(index = index, selected = selected)(this)
            }

        Column(
            modifier = slotModifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(104.dp)
                    .clip(TheiaShapes.thumbnail)
                    .background(colors.surfaceContainerHigh)
                    .then(
                        if (selected) {
                            // The border uses the same shape as the clip, so the 2dp ring follows
                            // the rounded corners.
                            Modifier.border(2.dp, colors.primary, TheiaShapes.thumbnail)
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (thumb != null) {
                    // Written fully qualified because the name Image is already imported here for
                    // the icon.
                    androidx.compose.foundation.Image(
                        bitmap = thumb.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (selected) 3.dp else 0.dp)
                            .clip(TheiaShapes.thumbnailInset),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Placeholder shown until a preview or thumbnail is available.
                    Icon(
                        imageVector = Icons.Rounded.Image,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colors.onSurfaceVariant,
                    )
                }
                if (selected) {
                    // The check badge is drawn after the image, so it sits on top in the box's
                    // top-end corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(20.dp)
                            .background(colors.primary, TheiaShapes.badge),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colors.onPrimary,
                        )
                    }
                }
            }
            // Labels are 1-based: index 0 while selected reads "1 · 当前", and index 4 unselected
            // reads "5".
            val labelText = if (selected) {
                "${index + 1} · 当前"
            } else {
                "${index + 1}"
            }
            // The selected label uses the primary color to match the border and badge.
            Text(
                text = labelText,
                color = if (selected) colors.primary else colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
