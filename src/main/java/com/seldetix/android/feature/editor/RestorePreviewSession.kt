package com.seldetix.android.feature.editor

import android.net.Uri
import android.util.Log
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.EngineClient

/** Reopen the preview engine session and reload the source EXIF. Failures are
 * logged and returned, never thrown. */
internal suspend fun EditorViewModel.restorePreviewSession(client: EngineClient, uri: Uri?, params: EditorParams): Result<Unit> =
    runCatching {
        // Closing first means a null previewLinear leaves no session open rather than a stale one.
        client.closeSession()
        previewLinear?.let { f ->
            client.open(
                f, previewW, previewH, 3,
                params.openJson(previewW, previewH, inputColorSpace = previewInputColorSpace),
            )
        }
        // A null uri clears sourceExif.
        sourceExif = uri?.let { readExif(it) }
    }.onFailure { t ->
        Log.e("TableExport", "Preview session restore failed", t)
    }
