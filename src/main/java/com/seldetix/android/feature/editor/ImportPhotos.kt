package com.seldetix.android.feature.editor

import android.net.Uri
import com.seldetix.android.R
import com.seldetix.android.data.local.EditStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restore the imported photos off the main thread, then either append them to
 * the session or open them. Any failure other than cancellation is reported. */
internal suspend fun EditorViewModel.importPhotos(append: Boolean, uris: List<Uri>) {
    try {
        withContext(Dispatchers.IO) { EditStore.restoreImportedPhotos(app, uris) }
        // Reached only after the restore succeeds, back on the caller's context.
        if (append) addPhotos(uris, true) else openPhotos(uris)
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being reported as an
        // import failure.
        throw e
    } catch (e: Exception) {
        fail(app.getString(R.string.photos_import_restore_error))
    }
}
