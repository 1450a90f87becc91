/*
 * Collects the fixed composable pieces of the photo library organization UI (titles, headings,
 * button labels, hints and placeholders) as properties of one object. Because the object is
 * initialized once, on first access, each composableLambdaInstance is built a single time and
 * every caller shares that same instance. Most entries wrap a separately defined label object.
 * Three are written inline: the create-album button content, the empty-album placeholder and a
 * delete label. The cast on each entry fixes how it is invoked. Function2 entries take no receiver
 * and suit plain slots such as dialog titles, while Function3 entries take a RowScope or
 * LazyItemScope receiver for button content or list items.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

/**
 * Each entry casts the lambda object returned by composableLambdaInstance to a plain function
 * type, which the compiler cannot check; the annotation silences those warnings for the whole
 * object.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PhotoLibraryOrganizationUiKt` {

    /**
     * The Function2 type, taking a Composer and an Int, means this title is called without a
     * receiver, so it fits any plain composable slot.
     */
    internal val lambda_1 = composableLambdaInstance(
        1090639946,
        false,
        OrganizeTitle.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_2 = composableLambdaInstance(
        -830609268,
        false,
        ManageAlbumsTitle.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver in the Function3 type lets this label be passed straight into a
     * Row-based slot such as a button's content.
     */
    internal val lambda_3 = composableLambdaInstance(
        -1334403330,
        false,
        SaveOrganizationLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4 = composableLambdaInstance(
        91525688,
        false,
        AlbumNameLabel.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(
        -537429651,
        false,
        CloseOrganizationLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(
        437397920,
        false,
        ManageAlbumsButtonLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(
        -1274874139,
        false,
        AlbumNamePlaceholder.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8 = composableLambdaInstance(
        925712342,
        false,
        DeleteAlbumTitle.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_9 = composableLambdaInstance(
        696183307,
        false,
        NameCancelLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A LazyItemScope receiver marks this heading as an item inside a lazy list, unlike the
     * RowScope entries that fill button rows.
     */
    internal val lambda_10 = composableLambdaInstance(
        -2127116959,
        false,
        RatingHeading.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_11 = composableLambdaInstance(
        -469828924,
        false,
        ColorLabelHeading.INSTANCE
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_12 = composableLambdaInstance(
        1250615661,
        false,
        SaveButtonLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13 = composableLambdaInstance(
        -608215200,
        false,
        DeleteButtonLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14 = composableLambdaInstance(
        -210514711,
        false,
        AlbumDeleteHint.INSTANCE
    ) as Function2<Composer, Int, Unit>

    // "Create album" button content: add icon, spacing, label
    internal val lambda_15 = composableLambdaInstance(
        -1555575899,
        false,
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null
            )
            // The icon has no content description because the text beside it already names the
            // action; the 8 dp spacer keeps the two apart in the row.
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.library_album_create)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    // Placeholder shown when there are no albums
    internal val lambda_16 = composableLambdaInstance(
        1405428695,
        false,
        @Composable { _: LazyItemScope ->
            Text(
                text = stringResource(R.string.library_album_empty),
                modifier = Modifier.padding(vertical = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * An inline RowScope text label for delete, kept alongside the wrapped DeleteButtonLabel in
     * lambda_13 because it uses the library_delete string directly.
     */
    internal val lambda_17 = composableLambdaInstance(
        1406263868,
        false,
        @Composable { _: RowScope ->
            Text(
                text = stringResource(R.string.library_delete)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This hint is typed for a RowScope receiver, so it is meant for a row slot rather than for
     * the lazy list that uses lambda_16.
     */
    internal val lambda_18 = composableLambdaInstance(
        532598266,
        false,
        AlbumEmptyHint.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19 = composableLambdaInstance(
        -733143339,
        false,
        RenameAlbumTitle.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_20 = composableLambdaInstance(
        1934713495,
        false,
        DeleteCancelLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21 = composableLambdaInstance(
        -1887914155,
        false,
        CreateAlbumButtonLabel.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22 = composableLambdaInstance(
        -1070323585,
        false,
        CreateAlbumTitle.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The last entry, like the other titles, takes no receiver; callers refer to it through this
     * object's property name.
     */
    internal val lambda_23 = composableLambdaInstance(
        1961703186,
        false,
        AlbumsHeading.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
