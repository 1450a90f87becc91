/*
 * Turns an (index, uri) key function into an index-only key lookup over items.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri

private class EditorPhotoStripItemKey(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
