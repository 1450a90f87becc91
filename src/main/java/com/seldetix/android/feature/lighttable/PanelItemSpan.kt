/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.seldetix.android.feature.lighttable

import kotlin.jvm.internal.Lambda

private class PanelItemSpan : Lambda<Nothing?>(arity = 1), (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
