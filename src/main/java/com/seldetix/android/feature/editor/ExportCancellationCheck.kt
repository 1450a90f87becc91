/*
 * Lets export code poll the view model's cancellation check through a plain no-argument function.
 */
package com.seldetix.android.feature.editor

internal class ExportCancellationCheck(
    private val model: EditorViewModel,
) : () -> Unit {
    override fun invoke() {
        model.checkExportCancellation()
    }
}
