/*
 * Flags a source commit as in progress, checks the saved source off the main thread, then
 * refreshes the photo's row and shows a confirmation.
 */
package com.seldetix.android.feature.gallery

import com.seldetix.android.R
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.library.SavedPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SavedPhotosController.commitSource(
    photo: SavedPhoto,
    evidence: SourceEvidence,
) {
    committingSource = true
    // The Long result is unused; a throw here skips the remaining steps.
    withContext(Dispatchers.IO) { checkSavedSourceOnIo(photo, evidence) }
    replaceRow(photo.assetId)
    sourceMessage = context.getString(R.string.photos_source_checked)
}
