/*
 * Wraps a loadThumbnail call for one uri as a no-argument callback for later invocation.
 */
package com.seldetix.android.feature.editor.ui

import android.net.Uri
import com.seldetix.android.feature.editor.EditorViewModel

internal class PhotoStageLoadThumbnail(private val vm: EditorViewModel, private val uri: Uri) : () -> Unit {
    override fun invoke() {
        vm.loadThumbnail(uri)
    }
}
