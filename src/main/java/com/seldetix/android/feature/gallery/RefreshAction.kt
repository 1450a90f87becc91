/*
 * Passes a refresh request straight through to the saved photos controller.
 */
package com.seldetix.android.feature.gallery

private fun refresh(controller: SavedPhotosController) {
    controller.refresh()
}
