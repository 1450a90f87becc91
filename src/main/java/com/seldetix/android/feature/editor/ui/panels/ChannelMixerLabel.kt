package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.seldetix.android.core.color.MixerChannel

/**
 * Content of a channel's text button in the channel mixer editor: shows the
 * channel's name from [names] in the label-large style.
 */
private class ChannelMixerLabel(
    private val names: List<String>,
    private val channel: MixerChannel,
) {
    @Composable
    fun RowScope.Content() {
        // names is indexed by channel.ordinal, so it needs one entry per channel in declaration
        // order; a shorter list throws.
        Text(
            text = names[channel.ordinal],
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
