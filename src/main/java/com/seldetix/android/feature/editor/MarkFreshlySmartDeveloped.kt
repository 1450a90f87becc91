/*
 * Adds the URI to the view model's freshlySmartDeveloped collection and returns that add call's
 * Boolean result unchanged.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

import kotlinx.coroutines.CoroutineScope

internal class MarkFreshlySmartDeveloped(
    private val model: EditorViewModel,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean =
        model.freshlySmartDeveloped.add(uri)
}
