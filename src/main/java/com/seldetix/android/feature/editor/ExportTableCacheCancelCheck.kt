/*
 * Wraps the model's export cancellation check as a plain callback.
 */
package com.seldetix.android.feature.editor

internal fun exportTableCacheCancelCheck(model: EditorViewModel): () -> Unit {
    return model::checkExportCancellation
}
