/*
 * A back press first leaves selection mode, and only otherwise calls onBack.
 */
package com.seldetix.android.feature.gallery

private fun back(selection: PhotoSelectionController, onBack: () -> Unit) {
    if (selection.active) selection.clear() else onBack()
}
