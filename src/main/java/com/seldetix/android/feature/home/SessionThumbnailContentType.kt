package com.seldetix.android.feature.home

import android.net.Uri

// Content type for the thumbnail row: every item has the same (null) type.
class SessionThumbnailContentType(
    private val items: List<Uri>,
) : ((Int) -> Any?) {
    override fun invoke(i: Int): Any? {
        // Like the key lookup, this throws for an out-of-range i.
        items[i]
        return null
    }
}
