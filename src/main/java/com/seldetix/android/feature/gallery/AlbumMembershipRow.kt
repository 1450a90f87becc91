/*
 * Renders one album as a tappable row and turns each tap into a membership change on the
 * controller. Membership is read from controller.draft.albums on every composition, and a click
 * passes that state to toggleAlbumMembership, which asks controller.album for the opposite value.
 * While controller.pending is true, the row ignores clicks.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Single album membership toggle row for the metadata sheet. The whole row
 * toggles the album and is announced as a checkbox; the checkbox itself only
 * shows the state.
 *
 * `remember { }` keys on `[controller, album, selected]` below, so a
 * selection flip (membership toggle) rebuilds the click handler.
 */
@Composable
internal fun AlbumMembershipRow(
    album: PhotoAlbum,
    controller: PhotoOrganizationController,
) {
    // Membership comes from the controller's draft set, so the checkbox follows whatever that set
    // holds, including changes made by this row's own taps.
    val selected = album.id in controller.draft.albums
    // This is the localized label with the album name filled in. Remembering the semantics lambda
    // on this string keeps it stable until the text changes.
    val contentDescription =
        stringResource(R.string.library_album_membership, album.name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TheiaShapes.control)
            .clickable(
                enabled = !controller.pending,
                role = Role.Checkbox,
                onClick = remember(controller, album, selected) {
                    { toggleAlbumMembership(controller, album, selected) }
                },
            )
            .semantics(
                properties = remember<SemanticsPropertyReceiver.() -> Unit>(contentDescription) {
                    { this.contentDescription = contentDescription }
                },
            )
            .heightIn(min = 48.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null gives the box no click handling of its own, so the row's clickable is the
        // only toggle and one tap never fires twice.
        Checkbox(checked = selected, onCheckedChange = null)
        Text(
            text = album.name,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * This sends the inverse of the state the caller saw. For example, selected true becomes
 * controller.album(id, false), which removes the album.
 */
internal fun toggleAlbumMembership(controller: PhotoOrganizationController, album: PhotoAlbum, selected: Boolean) =
    controller.album(album.id, !selected)
