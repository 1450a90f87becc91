/*
 * Adds the one given photo to the controller as a single-item list, then clears the UI's adding
 * flag.
 */
package com.seldetix.android.feature.lighttable

internal class AddPhotoAction(
    private val controller: LightTableProjectsController,
    private val photo: ViewingPhoto,
    private val ui: TableProjectUiState
) : () -> Unit {
    override fun invoke() {
                controller.add(listOf(photo))
                ui.adding = false
    }
}
