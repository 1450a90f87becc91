/*
 * Relinks a saved photo to a new source URI. It persists the evidence on the IO dispatcher, then
 * passes the old and new URIs to the caller. It drops and reloads that photo's thumbnail and row,
 * rereads the saved session, and sets a message saying whether access is persistent or temporary.
 */
package com.seldetix.android.feature.gallery

import android.net.Uri

import com.seldetix.android.R
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SavedPhotosController.relinkSource(
    onRelink: (Uri, Uri) -> Unit,
    photo: SavedPhoto,
    uri: Uri,
    persistentAccess: Boolean,
    evidence: SourceEvidence,
) {
    // Stays set here; sourceOperation's finally resets it when this is still the active source
    // job.
    committingSource = true
    withContext(Dispatchers.IO) { EditStore.relinkSavedSource(context, photo, evidence) }
    onRelink(Uri.parse(photo.uri), uri)
    cancelThumbnail(photo.assetId)
    thumbnails = thumbnails - photo.assetId
    replaceRow(photo.assetId)
    photos.firstOrNull { it.assetId == photo.assetId }?.let { thumbnail(it) }
    savedSession = withContext(Dispatchers.IO) { EditStore.savedSession(context) }
    sourceMessage =
        context.getString(
            if (persistentAccess) {
                R.string.photos_source_relinked
            } else {
                R.string.photos_source_temporary
            },
        )
}
