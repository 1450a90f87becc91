/*
 * Passes a suggested params set for one URI to EditStore.saveIfAbsent with the view model's app
 * and returns that call's result.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.local.EditStore

import kotlinx.coroutines.CoroutineScope

internal class SaveSuggestionIfAbsent(
    private val model: EditorViewModel,
    private val uri: Uri,
    private val suggestion: EditorParams,
) : suspend (CoroutineScope) -> EditorParams {
    override suspend operator fun invoke(scope: CoroutineScope): EditorParams =
        EditStore.saveIfAbsent(model.app, uri, suggestion)
}
