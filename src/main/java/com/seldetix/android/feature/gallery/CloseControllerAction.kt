/*
 * A no-argument callback object whose every invocation calls controller.close().
 */
package com.seldetix.android.feature.gallery

internal class CloseControllerAction(
    private val controller: PhotoOrganizationController,
) : () -> Unit {
    override fun invoke() {
        controller.close()
    }
}
