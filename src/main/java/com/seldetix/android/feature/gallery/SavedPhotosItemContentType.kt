/*
 * Turns a content type function that takes an item into one that takes an index into items.
 */
package com.seldetix.android.feature.gallery

private fun SavedPhotosItemContentType(
    contentType: (Any) -> Any?,
    items: List<Any>,
): ((Int) -> Any?) =
    { index -> contentType(items[index]) }
