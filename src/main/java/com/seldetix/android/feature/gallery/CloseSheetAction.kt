/*
 * Forwards each invocation to the controller's close method as a callback.
 */
package com.seldetix.android.feature.gallery

class CloseSheetAction(
    private val controller: PhotoOrganizationController,
) : () -> Unit {
    override fun invoke() {
        controller.close()
    }
}
