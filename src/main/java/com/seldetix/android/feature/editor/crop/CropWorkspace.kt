/*
 * Shows a full-screen crop editor for the view model's source bitmap, with a top bar, a preview
 * box that hosts CropOverlay, an aspect-ratio dropdown with a reset button, and a hint line. The
 * crop rectangle lives in vm.params (cropX, cropY, cropW, cropH), and the selected ratio label
 * lives in vm.cropAspect. Both the overlay's drag callback and the dropdown write these fields
 * directly, and the overlay reads them back together with the ratio derived from cropAspect.
 */
package com.seldetix.android.feature.editor.crop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldetix.android.core.geometry.computeCenteredCrop
import com.seldetix.android.core.geometry.cropAspectRatio
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.OptionsDropdown

@Composable
fun CropWorkspace(vm: EditorViewModel, modifier: Modifier = Modifier) {
    // With no source bitmap the composable returns early and emits no UI at all.
    val bitmap = vm.sourceBitmap ?: return

    // The preview Box uses weight(1f), so it takes whatever height is left after the top bar, the
    // bottom row and the hint text.
    Column(modifier = modifier.background(Color.Black), verticalArrangement = Arrangement.Top) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp)
                .background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // heightIn(min = 48.dp) keeps each text button at least 48dp tall even inside the 56dp
            // bar.
            TextButton(onClick = { vm.cancelCrop() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("取消")
            }
            // weight(1f) lets the title fill the width between the two buttons, so
            // TextAlign.Center centres it in that gap.
            Text("裁剪照片", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
            TextButton(onClick = { vm.finishCrop() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("完成", fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
            }
        }

        // Canvas with crop overlay
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color.Black)
                .semantics { contentDescription = "照片预览" },
            contentAlignment = Alignment.Center,
        ) {
            // The callback writes all four rectangle values back into vm.params. A drag made while
            // "原始" is selected relabels the ratio as "自定义", so the dropdown stops showing the
            // original ratio. Drags under any other preset leave the label unchanged.
            CropOverlay(
                bitmap = bitmap,
                cropX = vm.params.cropX, cropY = vm.params.cropY,
                cropW = vm.params.cropW, cropH = vm.params.cropH,
                onCropRectChanged = { rx, ry, rw, rh ->
                    vm.params.cropX = rx; vm.params.cropY = ry
                    vm.params.cropW = rw; vm.params.cropH = rh
                    if (vm.cropAspect == "原始") vm.cropAspect = "自定义"
                },
                modifier = Modifier.fillMaxSize(),
                aspectRatio = cropAspectRatio(vm.cropAspect),
            )
        }

        // Bottom controls
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Choosing "自定义" copies the current rectangle and writes it back unchanged. Any other
            // option replaces the rectangle with computeCenteredCrop for the bitmap's width and
            // height. The result is read as [x, y, w, h].
            OptionsDropdown(
                label = "比例",
                options = listOf("自定义", "原始", "1:1", "4:3", "3:2", "16:9", "2.39:1", "1.85:1"),
                selected = vm.cropAspect,
                onSelected = { aspect ->
                    val rect = if (aspect == "自定义") {
                        floatArrayOf(vm.params.cropX, vm.params.cropY, vm.params.cropW, vm.params.cropH)
                    } else computeCenteredCrop(aspect, bitmap.width, bitmap.height)
                    vm.cropAspect = aspect
                    vm.params.cropX = rect[0]; vm.params.cropY = rect[1]
                    vm.params.cropW = rect[2]; vm.params.cropH = rect[3]
                },
                modifier = Modifier.weight(1f),
            )
            // Reset only calls vm.resetCropSelection, and this code does not touch cropAspect
            // here.
            TextButton(onClick = { vm.resetCropSelection() }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("重置")
            }
        }

        // Hint text
        Text(
            "拖动框内移动选区，拖动四角调整大小",
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
