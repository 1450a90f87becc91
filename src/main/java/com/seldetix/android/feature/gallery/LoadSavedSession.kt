/*
 * Suspends while EditStore reads the saved edit session for the controller's context.
 */
package com.seldetix.android.feature.gallery

import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.local.EditStore

internal suspend fun SavedPhotosController.loadSavedSession(): SavedEditSession? = EditStore.savedSession(context)
