/*
 * Exposes the model's export cancellation check as a callback for cache storing.
 */
package com.seldetix.android.feature.editor

internal fun exportTableCancelCheckStore(model: EditorViewModel): () -> Unit {
    return model::checkExportCancellation
}
