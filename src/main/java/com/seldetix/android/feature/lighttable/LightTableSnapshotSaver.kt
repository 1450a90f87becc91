package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.local.EditStore

/**
 * Before a save, stores the session previews of every placed photo (detail,
 * else thumbnail) and its appearance in the photo's source. Stored previews
 * stay where the session has none or its bitmaps are recycled.
 */
internal class LightTableSnapshotSaver(
    private val scene: LightTableScene,
    private val controller: LightTableProjectsController,
    private val available: Map<String, ViewingPhoto>,
    private val expected: LightTableProject?,
    private val name: String,
) {
    suspend fun save(): LightTableProject {
        val context = controller.context
        val copies = mutableMapOf<String, TableSource>()
        val stampedPlacements = scene.items.map { placement ->
            val source = copies.getOrPut(placement.source.uri) {
                // Photos without session data keep their existing source unchanged.
                val viewing = available[placement.source.uri] ?: return@getOrPut placement.source
                val detail = viewing.detail ?: viewing.thumbnail
                // The wall preview prefers wallDetail, then falls back to the same chain as
                // detail.
                val wall = viewing.wallDetail ?: viewing.detail ?: viewing.thumbnail
                val current = EditStore.tableSource(context, placement.source)
                // The session's appearance wins over the stored one.
                val appearance = viewing.appearance ?: current.appearance
                current.copy(
                    preview = detail?.takeUnless { it.isRecycled }?.let(controller.previewStore::put)
                        ?: current.preview,
                    renderedPreview = wall?.takeUnless { it.isRecycled }?.let(controller.previewStore::put)
                        ?: current.renderedPreview,
                    appearance = appearance,
                )
            }
            placement.copy(source = source)
        }
        // use closes the store after saving, even when save throws.
        return controller.store().use {
            it.save(expected, name, scene.copy(items = stampedPlacements))
        }
    }
}
