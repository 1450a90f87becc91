/*
 * Holds a key function that returns null for any item.
 */
package com.seldetix.android.feature.gallery

private val NullItemKey: (Any?) -> Nothing? = { null }
