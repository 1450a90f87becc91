/*
 * Loads the editor params saved for one URI from EditStore, using the view model's app. A null
 * result from the store is returned unchanged.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.local.EditStore

import kotlinx.coroutines.CoroutineScope

internal class LoadStoredParams(
    private val model: EditorViewModel,
    private val uri: Uri,
) : suspend (CoroutineScope) -> EditorParams? {
    override suspend operator fun invoke(scope: CoroutineScope): EditorParams? =
        EditStore.load(model.app, uri)
}
