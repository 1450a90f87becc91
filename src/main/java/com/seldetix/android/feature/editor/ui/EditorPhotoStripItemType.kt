/*
 * Returns a null content type for every index; out-of-range indices still throw.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri

private class EditorPhotoStripItemType(private val items: List<Uri>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
