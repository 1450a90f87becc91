/*
 * A no-argument callback that runs the view model's export cancellation check each time it is
 * invoked.
 */
package com.seldetix.android.feature.editor

private class EncodeNativeCancellationCheck(
    private val model: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        model.checkExportCancellation()
    }
}
