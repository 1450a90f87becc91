package com.seldetix.android.feature.home

import android.net.Uri

// Item key for the thumbnail row: passes both the index and the item's Uri
// to the given key function.
class SessionThumbnailKey(
    private val key: ((Int, Uri) -> Any),
    private val items: List<Uri>,
) : ((Int) -> Any) {
    /**
     * Indexing throws if i is outside the items list.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
