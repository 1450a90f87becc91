/*
 * Turns an item key function into an index-based one, or yields null when no key is given.
 */
package com.seldetix.android.feature.gallery

private fun SavedPhotosItemKey(
    key: ((Any) -> Any)?,
    items: List<Any>,
): ((Int) -> Any)? = key?.let { keyProvider -> { index -> keyProvider(items[index]) } }
