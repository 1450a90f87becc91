/*
 * Lays out rating filter chips in a flow row, all bound to one shared MutableIntState. An
 * all-ratings chip sets the state to -1, then one chip for each value 0 through 5 sets that value.
 * A chip shows as selected only when its value equals the state, so at most one is selected.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

@OptIn(ExperimentalLayoutApi::class)
class RatingFlowContent(
    private val rating: MutableIntState,
) {
    @Composable operator fun FlowRowScope.invoke() {
        // -1 stands for "any rating"
        val allSelected = rating.intValue == -1
        FilterChip(
            selected = allSelected,
            onClick = remember { { rating.intValue = -1 } },
            label = { Text(stringResource(R.string.library_all_ratings)) },
            modifier = Modifier.heightIn(min = 48.dp),
        )
        // remember is keyed on value so each chip's click lambda writes its own number rather than
        // one shared value.
        repeat(6) { value ->
            val selected = rating.intValue == value
            FilterChip(
                selected = selected,
                onClick = remember(value) { { rating.intValue = value } },
                label = { RatingChipLabel(value)() },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
