/*
 * A composable lambda object that draws the rounded edit icon for one album, passed where a
 * @Composable () -> Unit slot is expected.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum

internal class RenameAlbumIcon(
    private val album: PhotoAlbum,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description is library_album_rename_action formatted with the album's name,
        // so screen readers announce which album is renamed.
        Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = stringResource(R.string.library_album_rename_action, album.name),
        )
    }
}
