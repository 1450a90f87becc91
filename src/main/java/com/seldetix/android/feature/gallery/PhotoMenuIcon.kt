/*
 * A composable lambda draws the rounded MoreVert icon. Its content description is the
 * photos_source_actions string formatted with the photo's name, so each photo's icon is announced
 * with that photo's own name.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldetix.android.R
import com.seldetix.android.data.library.SavedPhoto

internal class PhotoMenuIcon(private val photo: SavedPhoto) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Rounded.MoreVert,
            stringResource(R.string.photos_source_actions, photo.name),
        )
    }
}
