/*
 * A composable lambda object that draws the rounded delete-outline icon for one album, passed
 * where a @Composable () -> Unit slot is expected.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum

internal class DeleteAlbumIcon(
    private val album: PhotoAlbum,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description is library_album_delete_action formatted with the album's name,
        // so screen readers announce which album is deleted.
        Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = stringResource(R.string.library_album_delete_action, album.name),
        )
    }
}
