/*
 * Exposes the model's export cancellation check as a callback for grading.
 */
package com.seldetix.android.feature.editor

internal fun exportTableCancelCheckGrade(model: EditorViewModel): () -> Unit {
    return model::checkExportCancellation
}
