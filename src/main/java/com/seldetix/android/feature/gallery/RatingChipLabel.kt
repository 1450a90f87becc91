/*
 * Shows the text of one rating filter chip, built from the chip's value.
 */
package com.seldetix.android.feature.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

class RatingChipLabel(
    private val value: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val label = ratingLabel(value)
        Text(label)
    }
}

@Composable
private fun ratingLabel(value: Int): String = if (value == 0) {
    stringResource(R.string.library_all_ratings)
} else {
    stringResource(R.string.library_rating_minimum, value)
}
