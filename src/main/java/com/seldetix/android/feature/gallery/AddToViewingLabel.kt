/*
 * Holds one composable label, created once as a top-level value, that shows the photos_add_viewing
 * string as Text in a RowScope slot such as button content.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

internal val AddToViewingLabel = composableLambdaInstance(
    -427084628, false,
    @Composable { _: RowScope ->
        Text(text = stringResource(R.string.photos_add_viewing))
    }
)
