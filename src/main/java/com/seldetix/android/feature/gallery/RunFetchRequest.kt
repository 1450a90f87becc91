package com.seldetix.android.feature.gallery

import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLibraryFilter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun SavedPhotosController.runFetchRequest(
    requestedFilter: PhotoLibraryFilter,
    append: Boolean,
    offset: Int,
) {
    try {
        val (page, sessionResult) =
            withContext(Dispatchers.IO) { loadRequestPage(requestedFilter, offset) }
        // Filtre changé pendant le chargement : la réponse est périmée.
        if (requestedFilter != filter) return
        // Album sélectionné disparu : retirer le filtre d'album et recharger.
        if (requestedFilter.albumId != null &&
            page.albums.none { it.id == requestedFilter.albumId }
        ) {
            // Restarts from the first page without the album, replacing rather than appending.
            filter = requestedFilter.copy(albumId = null)
            fetch(append = false)
            return
        }
        organization.albums = page.albums
        matchingCount = page.matchingCount
        totalCount = page.totalCount
        // En ajout, la nouvelle page est fusionnée sans doublon d'assetId.
        photos = if (append) {
            (photos + page.photos).distinctBy { it.assetId }
        } else {
            page.photos
        }
        // A session failure keeps the page and only sets its own message.
        savedSession = sessionResult.getOrNull()
        sessionError = sessionResult.exceptionOrNull()?.let {
            context.getString(R.string.photos_session_load_error)
        }
        // For example, 40 photos loaded of 100 matching leaves hasMore true.
        hasMore = photos.size < matchingCount
        // Les erreurs de source précédentes sont effacées.
        sourceErrors = emptyMap()
    } catch (cancellation: CancellationException) {
        // Annulation : propagée sans signaler d'erreur.
        throw cancellation
    } catch (e: Exception) {
        // If the page load throws, nothing above was assigned, so the earlier list and counts
        // stay.
        error = context.getString(R.string.photos_load_error)
    } finally {
        // Seule la requête courante lève l'indicateur de chargement.
        if (load === coroutineContext[Job]) {
            loading = false
        }
    }
}
