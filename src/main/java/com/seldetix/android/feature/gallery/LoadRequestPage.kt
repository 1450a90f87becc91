package com.seldetix.android.feature.gallery

import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.library.PhotoLibraryPage
import com.seldetix.android.data.local.EditStore

// Chargement de la page (IO), session comprise.
internal fun SavedPhotosController.loadRequestPage(
    requestedFilter: PhotoLibraryFilter,
    offset: Int,
): Pair<PhotoLibraryPage, Result<SavedEditSession?>> {
    // A page failure is not caught here and reaches the caller, unlike the session read below.
    val page = EditStore.photoLibraryPage(context, requestedFilter, offset)
    // Lecture de la session au mieux : un échec ne coûte pas la page déjà
    // chargée, mais il est conservé pour pouvoir être signalé.
    return page to runCatching { EditStore.savedSession(context) }
}
