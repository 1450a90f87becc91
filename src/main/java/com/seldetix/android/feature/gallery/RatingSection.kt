/*
 * Renders the rating filter section of a lazy list item: a title and a flow row of chips spaced 8
 * dp apart, all editing the caller's MutableIntState.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

@OptIn(ExperimentalLayoutApi::class)
class RatingSection(
    private val rating: MutableIntState,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Text(stringResource(R.string.library_rating), style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { with(RatingFlowContent(rating)) { invoke() } }
    }
}
