package com.seldetix.android.feature.lighttable

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be in range of items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
