/*
 * Returns null as every content type, after reading items[index], which throws for an index
 * outside the list.
 */
package com.seldetix.android.feature.editor.ui

class PhotoStageContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
