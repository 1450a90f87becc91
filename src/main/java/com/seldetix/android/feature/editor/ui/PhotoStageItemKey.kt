/*
 * Turns a key function of index and item into an index-only key lookup.
 */
package com.seldetix.android.feature.editor.ui

class PhotoStageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
