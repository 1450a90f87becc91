/*
 * Passes a saved photo and its source evidence, with the controller's context, to
 * EditStore.checkSavedSource and returns its Long result.
 */
package com.seldetix.android.feature.gallery

import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.library.SavedPhoto
import com.seldetix.android.data.local.EditStore

internal fun SavedPhotosController.checkSavedSourceOnIo(
    photo: SavedPhoto,
    evidence: SourceEvidence,
): Long = EditStore.checkSavedSource(context, photo, evidence)
