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
