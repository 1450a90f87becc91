/*
 * Checks that a saved photo's source is still reachable and unchanged before returning its stored
 * EditorParams. Each failed check throws an IllegalStateException carrying a short code.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.library.SourceProbe
import com.seldetix.android.data.local.EditStore
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun SavedPhotosController.checkSourceAccess(uri: Uri, photo: SavedPhoto): EditorParams {
    if (context.contentResolver.openAssetFileDescriptor(uri, "r")?.close() == null) {
        error("SOURCE_MISSING")
    }
    val stored = EditStore.savedPhoto(context, photo.assetId) ?: error("EDIT_MISSING")
    if (stored.uri != photo.uri) error("SOURCE_RELINKED")
    if (stored.sourceSha256 != null) {
        val requestContext = coroutineContext
        // The probe's callback checks the caller's coroutine context, so cancelling the request
        // stops a long inspection. When a hash was stored, the result goes to
        // EditStore.checkSavedSource before the edit is loaded.
        val evidence = SourceProbe.inspect(context, uri) { requestContext.ensureActive() }
        requestContext.ensureActive()
        EditStore.checkSavedSource(context, stored, evidence)
    }
    return EditStore.load(context, uri) ?: error("EDIT_MISSING")
}
