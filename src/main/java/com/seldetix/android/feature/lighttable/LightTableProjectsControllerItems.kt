/*
 * Converts viewing photos into table placements stacked below the scene's lowest item, in a
 * three-column grid. Each placement keeps its photo's aspect ratio at a fixed width of 160. The
 * source is registered through EditStore, then given previews from any live bitmaps the photo
 * already holds. The project is not modified here; the caller adds the returned placements.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.local.EditStore
import java.util.UUID

internal fun LightTableProjectsController.placePhotos(
    photos: List<ViewingPhoto>,
    scene: LightTableScene
): List<TablePlacement> = photos.mapIndexed { index, photo ->
    val rendered = photo.detail ?: photo.thumbnail
    // The rendered bitmap wins over source dimensions. For example, 4000×3000 gives a ratio of
    // 1.333 and a height of 120.
    val ratio = rendered?.let { it.width.toFloat() / it.height }
        ?: if (photo.sourceWidth > 0 && photo.sourceHeight > 0) {
            photo.sourceWidth.toFloat() / photo.sourceHeight.toFloat()
        } else {
            // Unknown or zero source dimensions give a 160×160 square.
            1f
        }
    val source = EditStore.tableSource(
        context,
        TableSource(
            uri = photo.key,
            name = photo.name,
            pixelWidth = photo.sourceWidth,
            pixelHeight = photo.sourceHeight,
            format = photo.sourceFormat,
            appearance = photo.appearance
        )
    ).copy(
        preview = rendered?.takeIf { !it.isRecycled }?.let(previewStore::put),
        renderedPreview = photo.wallDetail?.takeIf { !it.isRecycled }?.let(previewStore::put)
    )
    TablePlacement(
        id = UUID.randomUUID().toString(),
        source = source,
        x = 20f + (index % 3) * 180f,
        y = (scene.items.maxOfOrNull { it.y + it.height } ?: 0f) + 20f + index / 3 * 190f,
        width = 160f,
        height = 160f / ratio
    )
}
