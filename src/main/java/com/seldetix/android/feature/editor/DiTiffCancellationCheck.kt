/*
 * Wraps the view model's export cancellation check as a no-argument function.
 */
package com.seldetix.android.feature.editor

private class DiTiffCancellationCheck(private val receiver: EditorViewModel) : () -> Unit {
    override fun invoke() = receiver.checkExportCancellation()
}
