/*
 * Turns a per-item key function into an index-based one using items[index].
 */
package com.seldetix.android.feature.gallery

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
