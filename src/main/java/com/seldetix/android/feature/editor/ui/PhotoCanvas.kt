/*
 * Shows the view model's photo in one of three states. With neither a source nor a rendered bitmap
 * it shows an import prompt. When comparing and both bitmaps exist it shows a before/after view.
 * In every other case it shows a single image. A local holding flag, handed to holdingOriginal by
 * the press gesture, switches that single image to the source bitmap.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.BeforeAfterPreview

/**
 * The rendered photo. While [comparing] it shows the original and the result side by side; when
 * [interactive], pressing and holding shows the original until release. Without a photo it offers
 * [importPhotos].
 */
@Composable
fun PhotoCanvas(
    vm: EditorViewModel,
    comparing: Boolean,
    importPhotos: () -> Unit,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    background: Color = MaterialTheme.colorScheme.background,
) {
    // The holding flag is only remembered, not saved, so it starts as false again whenever this
    // composable re-enters composition.
    val holding = remember { mutableStateOf(false) }
    val source = vm.sourceBitmap
    val rendered = vm.rendered
    Box(modifier.background(background), contentAlignment = Alignment.Center) {
        when {
            source == null && rendered == null -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("还没有照片", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // When the canvas is not interactive the button is disabled, so a preview-only
                // canvas shows the prompt but cannot start an import.
                FilledTonalButton(onClick = importPhotos, enabled = interactive) { Text("导入照片") }
            }

            // Comparing while one of the bitmaps is still missing falls through to the
            // single-image branch below.
            comparing && source != null && rendered != null ->
                BeforeAfterPreview(source, rendered, Modifier.fillMaxSize())

            else -> {
                val original = holding.value && source != null
                // The !! holds because the first branch already ruled out both bitmaps being null.
                // If rendered is null, source must exist, and original requires source too.
                // Example: with a source but no rendered bitmap, the source is shown even when not
                // holding.
                val shown = if (original || rendered == null) source!! else rendered
                Image(
                    shown.asImageBitmap(),
                    if (original) "原图" else "照片预览",
                    Modifier.fillMaxSize().then(
                        if (interactive) {
                            // The pointerInput is keyed on vm, so the press detector restarts for
                            // a new view model. holdingOriginal receives the holding state, and a
                            // true value shows the source.
                            Modifier.pointerInput(vm) { detectTapGestures(onPress = { holdingOriginal(holding) }) }
                        } else {
                            Modifier
                        },
                    ),
                )
            }
        }
    }
}
