/*
 * Predicate that accepts a value only when it is an Activity.
 */
package com.seldetix.android.feature.lighttable

import android.app.Activity

internal object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
