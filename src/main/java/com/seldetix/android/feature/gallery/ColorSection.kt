/*
 * Renders a titled label picker in a lazy list item, two-way bound to the caller's nullable
 * MutableState: its value is read as the selection and each pick writes back to it.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.core.model.PhotoLabel

class ColorSection(
    private val label: MutableState<PhotoLabel?>,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Text(stringResource(R.string.library_color_label), style = MaterialTheme.typography.titleMedium)
        LabelChoices(
            selected = label.value,
            includeNone = true,
            onSelected = remember { { value: PhotoLabel? -> label.value = value } },
        )
    }
}
