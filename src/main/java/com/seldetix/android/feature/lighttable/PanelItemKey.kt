/*
 * Turns a per-item key function into a per-index one by passing items[index] to it.
 */
package com.seldetix.android.feature.lighttable

import kotlin.jvm.internal.Lambda

private class PanelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(arity = 1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
