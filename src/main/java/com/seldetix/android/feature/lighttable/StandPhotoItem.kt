/*
 * Draws one numbered thumbnail cell in a strip of photos, once for each index a lazy list asks
 * for. The class holds state that every cell shares: the photo list, the viewer's zoom and pan,
 * the pager and a coroutine scope, which are handed to the click handler. The cell whose index
 * equals currentPage gets an amber border and an amber number.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaShapes
import kotlinx.coroutines.CoroutineScope

/**
 * currentPage is fixed when the object is built, so the highlighted cell moves only when a new
 * instance is built with the new page.
 */
internal class StandPhotoItem(
    private val items: List<ViewingPhoto>,
    private val zoom: MutableFloatState,
    private val coroutineScope: CoroutineScope,
    private val pager: PagerState,
    private val currentPage: Int,
    private val pan: MutableState<Offset>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val photo = items[index]
        val selected = index == currentPage
        // Click and semantics sit on the whole column, and mergeDescendants joins the image and
        // the number into one accessibility node.
        Column(
            modifier = Modifier
                .width(64.dp)
                .clickable(onClick = NavigateToPage(index, coroutineScope, zoom, pan, pager))
                .semantics(mergeDescendants = true, properties = PageSemantics(index, currentPage)),
        ) {
            // The frame is always 64 by 44 dp with a film background even without a thumbnail;
            // then with a bare Modifier leaves unselected frames without a border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(StandColors.film)
                    .then(
                        if (selected) {
                            Modifier.border(
                                1.5.dp,
                                StandColors.amber,
                                TheiaShapes.compact,
                            )
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Recycled bitmaps cannot be drawn, so the frame stays empty for them.
                photo.thumbnail
                    ?.takeIf { thumbnail -> !thumbnail.isRecycled }
                    ?.let { thumbnail ->
                        Image(
                            bitmap = thumbnail.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(PageAlpha(index, currentPage)),
                            contentScale = ContentScale.Crop,
                        )
                    }
            }
            // Numbers are one-based: index 0 shows 1 and index 4 shows 5.
            Text(
                text = (index + 1).toString(),
                color = if (selected) StandColors.amber else StandColors.soft,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
