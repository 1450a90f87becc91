/*
 * Adapts a two-argument key function to an index-only lookup by fetching items[index] first.
 */
package com.seldetix.android.feature.lighttable

/**
 * 作品列の項目キー。index の要素をキー関数に渡す。
 */
class ViewingStandItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
