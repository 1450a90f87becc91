package com.seldetix.android.feature.lighttable

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
