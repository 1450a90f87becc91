/*
 * Draws the add-photo button's row content: a decorative icon, a fixed 12 dp gap, then the photo's
 * name. Long names wrap to at most two lines and end with an ellipsis rather than growing the
 * button.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AddPhotoButtonContent(
    photo: ViewingPhoto
) {
                var icon = Modifier.width(
                    width = 12.dp
                )
                var overflow = TextOverflow.Ellipsis
                var maxLines = 2
                // The null contentDescription leaves the icon unannounced, so accessibility reads
                // only the photo name beside it.
                Icon(
                    imageVector = Icons.Rounded.AddPhotoAlternate,
                    contentDescription = null
                )
                Spacer(
                    modifier = icon
                )
                // Only the name is spoken or shown as text, so two different photos with the same
                // name look alike here.
                Text(
                    text = photo.name,
                    overflow = overflow,
                    maxLines = maxLines
                )
}
