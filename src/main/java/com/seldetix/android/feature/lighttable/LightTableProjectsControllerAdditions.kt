/*
 * Turns picked content URIs into new table placements below the scene's current content. Each URI
 * is registered through EditStore.tableSource, and its image is decoded once to store a preview.
 * Placements are laid out in a three-column grid.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.BitmapFactory
import android.net.Uri
import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.TableAppearance
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.local.EditStore
import java.util.UUID

internal fun LightTableProjectsController.placeUris(
    uris: List<Uri>,
    project: LightTableProject
): List<TablePlacement> = uris.distinct().mapIndexed { index, uri ->
    val source = EditStore.tableSource(context, TableSource(uri.toString(), uri.lastPathSegment.orEmpty()))
    // A failed or unreadable decode yields a null preview rather than aborting the batch.
    val preview = runCatching {
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    }.getOrNull()
    TablePlacement(
        id = UUID.randomUUID().toString(),
        source = source.copy(preview = preview?.let(previewStore::put), appearance = TableAppearance.ORIGINAL),
        x = 24f + (index % 3) * 180f,
        y = (project.scene.items.maxOfOrNull { it.y + it.height } ?: 0f) + 24f + index / 3 * 190f,
        width = 160f,
        height = 160f
    ).also { preview?.recycle() }
}
