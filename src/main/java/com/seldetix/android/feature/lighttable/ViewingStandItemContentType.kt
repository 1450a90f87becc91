package com.seldetix.android.feature.lighttable

/**
 * 作品列の項目 content-type。
 * 常に `null`。
 */
class ViewingStandItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though null is returned.
        items[index] // 要素は取り出すが content-type には使わない
        return null
    }
}
