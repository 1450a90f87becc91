package com.seldetix.android.feature.lighttable

// Returns null for every item.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Return type Nothing? means this can only ever produce null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
