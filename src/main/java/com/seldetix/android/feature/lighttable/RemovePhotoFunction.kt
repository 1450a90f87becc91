package com.seldetix.android.feature.lighttable

import androidx.compose.runtime.MutableState

/**
 * Forwards each key to removePhoto together with the stand's photo list and both key states.
 */
internal class RemovePhotoFunction(
    private val photos: List<ViewingPhoto>,
    private val onRemove: (String) -> Unit,
    private val selectedKey: MutableState<String?>,
    private val viewerKey: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(key: String) =
        removePhoto(photos, onRemove, selectedKey, viewerKey, key)
}

// The next photo, else the one before, takes over the selection, and the viewer follows it; with
// the last photo gone both clear.
internal fun removePhoto(
    photos: List<ViewingPhoto>,
    onRemove: (String) -> Unit,
    selectedKey: MutableState<String?>,
    viewerKey: MutableState<String?>,
    key: String,
) {
    val index = photos.indexOfFirst { it.key == key }
    val next = photos.filterNot { it.key == key }.getOrNull(index.coerceAtMost(photos.size - 2))?.key
    onRemove(key)
    if (selectedKey.value == key) selectedKey.value = next
    if (viewerKey.value != null) viewerKey.value = next
}
